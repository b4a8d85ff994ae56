/*
 * Config section screen that keeps NeoForge's layout but takes labels, visibility and units from
 * ConfigPresentation, keyed by each entry's full path. Hidden keys build no widget and never count
 * as changed. Percent-unit doubles become text fields converted through display and parse, and
 * enums become cycle buttons labelled per constant. At the top level of ReleaseConfig it adds a
 * learning mode control that rewrites the shop settings through setMode. Enum, mode and reset
 * edits are recorded with the undo manager.
 */
package com.pribefen.tensuraevolution.client;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.pribefen.tensuraevolution.core.ConfigPresentation;
import com.pribefen.tensuraevolution.core.ReleaseConfig;
import com.pribefen.tensuraevolution.core.ShopMode;
import com.pribefen.tensuraevolution.core.UiText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Keeps the system's layout while replacing raw identifiers with authored translations. */
public final class FriendlyConfigSection extends ConfigurationScreen.ConfigurationSectionScreen {
    /**
     * Public entry point, starting from the context chosen by root.
     */
    public FriendlyConfigSection(ConfigurationScreen parent, ModConfig.Type type, ModConfig config,
            Component title) {
        super(root(parent, config), title);
    }

    /**
     * When the config's top level holds exactly one entry and that entry is a section with a
     * matching spec, the screen opens straight into that section. Otherwise it uses the top-level
     * context.
     */
    private static Context root(ConfigurationScreen parent, ModConfig config) {
        Context top = Context.top(config.getModId(), parent, config, (c, k, e) -> e);
        if (top.entries().size() == 1) {
            UnmodifiableConfig.Entry e = top.entries().iterator().next();
            if (e.getRawValue() instanceof UnmodifiableConfig values
                    && top.valueSpecs().get(e.getKey()) instanceof UnmodifiableConfig specs) {
                return Context.section(top, parent, values.entrySet(), specs.valueMap(), e.getKey());
            }
        }
        return top;
    }

    private FriendlyConfigSection(Context parentContext, Screen parent, Map<String, Object> specs,
            String key, Set<? extends UnmodifiableConfig.Entry> entries, Component title) {
        super(parentContext, parent, specs, key, entries, title);
    }

    /**
     * Full key path of an entry: the section keys leading here plus key, used for every
     * ConfigPresentation lookup.
     */
    private List<String> path(String key) {
        ArrayList<String> p = new ArrayList<>(context.keylist());
        p.add(key);
        return p;
    }

    private boolean hidden(String key) {
        return ConfigPresentation.hidden(context.modSpec(), path(key));
    }

    /**
     * True only on the top level of the ReleaseConfig spec, where the learning mode control lives.
     */
    private boolean modeControl() {
        return context.modSpec() == ReleaseConfig.SPEC && context.keylist().isEmpty();
    }

    @Override protected String getTranslationKey(String key) {
        return ConfigPresentation.translation(context.modSpec(), path(key));
    }

    @Override protected MutableComponent getTranslationComponent(String key) {
        MutableComponent label = super.getTranslationComponent(key);
        // Every unit other than NUMBER marks its label with (%).
        if (ConfigPresentation.unit(context.modSpec(), path(key)) != ConfigPresentation.Unit.NUMBER) label.append(" (%)");
        return label;
    }

    @Override protected Component getTooltipComponent(String key, ModConfigSpec.Range<?> range) {
        // super receives a null range so it adds no range line; the range is appended below in the
        // entry's own display unit.
        Component tooltip = super.getTooltipComponent(key, null);
        ConfigPresentation.Unit unit = ConfigPresentation.unit(context.modSpec(), path(key));
        ModConfigSpec.ValueSpec spec = getValueSpec(key);
        if (spec != null) {
            Object value = spec.getDefault();
            // The default is formatted as the editor shows it: doubles through display, booleans
            // as on/off text, and enums with the same label as their button.
            String shown = value instanceof Double d ? ConfigPresentation.display(d, unit)
                    : value instanceof Boolean b ? UiText.text(b ? "ui.on" : "ui.off")
                    : value instanceof Enum<?> e ? enumLabel(key, e).getString()
                    : String.valueOf(value);
            tooltip = tooltip.copy().append(Component.literal("\n\n"))
                    .append(UiText.tr("settings.default", shown + (unit == ConfigPresentation.Unit.NUMBER ? "" : "%")));
            // Plain numbers show raw min and max. Percent units show help text and then limits
            // converted through display, but only when both bounds are numeric.
            if (unit == ConfigPresentation.Unit.NUMBER && spec.getRange() != null) {
                tooltip = tooltip.copy().append(Component.literal("\n")).append(UiText.tr("settings.number_range",
                        String.valueOf(spec.getRange().getMin()), String.valueOf(spec.getRange().getMax())));
            }
            if (unit != ConfigPresentation.Unit.NUMBER) {
                tooltip = tooltip.copy().append(Component.literal("\n")).append(UiText.tr("settings.percent_help"));
                var limits = spec.getRange();
                if (limits != null && limits.getMin() instanceof Number min && limits.getMax() instanceof Number max) {
                    tooltip = tooltip.copy().append(Component.literal("\n")).append(UiText.tr("settings.percent_range",
                            ConfigPresentation.display(min.doubleValue(), unit),
                            ConfigPresentation.display(max.doubleValue(), unit)));
                }
            }
        }
        return tooltip;
    }

    @Override protected Element createBooleanValue(String key, ModConfigSpec.ValueSpec spec,
            Supplier<Boolean> source, Consumer<Boolean> target) {
        // A hidden key gets null instead of a widget.
        return hidden(key) ? null : super.createBooleanValue(key, spec, source, target);
    }

    @Override protected Element createIntegerValue(String key, ModConfigSpec.ValueSpec spec,
            Supplier<Integer> source, Consumer<Integer> target) {
        return hidden(key) ? null : super.createIntegerValue(key, spec, source, target);
    }

    @Override protected Element createDoubleValue(String key, ModConfigSpec.ValueSpec spec,
            Supplier<Double> source, Consumer<Double> target) {
        if (hidden(key)) return null;
        ConfigPresentation.Unit unit = ConfigPresentation.unit(context.modSpec(), path(key));
        if (unit == ConfigPresentation.Unit.NUMBER) return super.createDoubleValue(key, spec, source, target);
        // Percent doubles are edited as text: validPercent checks input against the unit and spec,
        // the current value is shown through display, and accepted text is parsed back before it
        // is stored.
        return super.createStringValue(key, text -> ConfigPresentation.validPercent(text, unit, spec),
                () -> ConfigPresentation.display(source.get(), unit),
                text -> target.accept(ConfigPresentation.parse(text, unit)));
    }

    private Component enumLabel(String key, Enum<?> value) {
        // Label key is the entry's key plus the lowercased constant name; constant FAST under key
        // k gives the translation of k followed by .fast.
        return Component.translatable(getTranslationKey(key) + "." + value.name().toLowerCase(Locale.ROOT));
    }

    @Override protected <T extends Enum<T>> Element createEnumValue(String key, ModConfigSpec.ValueSpec spec,
            Supplier<T> source, Consumer<T> target) {
        // Only constants the spec accepts are offered; every change goes through the undo manager.
        List<T> values = Arrays.stream(source.get().getDeclaringClass().getEnumConstants())
                .filter(spec::test).toList();
        // The undo step applies the chosen value and restores source.get(), which is read before
        // target.accept runs, so undo returns the previous value. Both directions call onChanged.
        CycleButton<T> button = CycleButton.<T>builder(value -> enumLabel(key, value))
                .withValues(values).withInitialValue(source.get()).displayOnlyValue()
                .create(0, 0, 150, 20, getTranslationComponent(key), (b, value) -> undoManager.add(
                        v -> { target.accept(v); onChanged(key); }, value,
                        v -> { target.accept(v); onChanged(key); }, source.get()));
        button.setTooltip(Tooltip.create(getTooltipComponent(key, null)));
        return new Element(getTranslationComponent(key), getTooltipComponent(key, null), button);
    }

    @Override protected Element createSection(String key, UnmodifiableConfig specs,
            UnmodifiableConfig values) {
        // Hidden or empty sections get no button.
        if (hidden(key) || specs.isEmpty()) return null;
        MutableComponent title = getTranslationComponent(key);
        Component tooltip = getTooltipComponent(key, null);
        // The sub-screen is built once per key, kept in sectionCache, and rebuilt on every open so
        // it shows current values.
        Button button = Button.builder(UiText.tr("settings.open"), b -> minecraft.setScreen(
                sectionCache.computeIfAbsent(key, k -> new FriendlyConfigSection(context, this,
                        specs.valueMap(), key, values.entrySet(), title)).rebuild()))
                .tooltip(Tooltip.create(tooltip)).width(150).build();
        return new Element(title, tooltip, button, false);
    }

    /**
     * After applyMode, both shop keys are reported as changed so the screen refreshes their state.
     */
    private void setMode(ConfigPresentation.ModeState value) {
        ConfigPresentation.applyMode(value);
        onChanged("shop_enabled");
        onChanged("shop_only_acquisition");
    }

    @Override protected Collection<? extends Element> createSyntheticValues() {
        if (!modeControl()) return List.of();
        MutableComponent name = UiText.tr("settings.learning_mode");
        MutableComponent hint = UiText.tr("settings.learning_mode.tooltip");
        // The undo step pairs forMode(value) with the modeState() read before the change is
        // applied.
        CycleButton<ShopMode.Mode> button = CycleButton.<ShopMode.Mode>builder(
                value -> UiText.tr("settings.mode." + value.id()))
                .withValues(ShopMode.Mode.values()).withInitialValue(ShopMode.mode()).displayOnlyValue()
                .create(0, 0, 150, 20, name, (b, value) -> undoManager.add(this::setMode,
                        ConfigPresentation.forMode(value), this::setMode, ConfigPresentation.modeState()));
        button.setTooltip(Tooltip.create(hint));
        return List.of(new Element(name, hint, button));
    }

    @Override protected boolean isNonDefault(ModConfigSpec.ConfigValue<?> value) {
        // Hidden values never count as changed, so they are left out of the non-default checks and
        // the reset.
        return !ConfigPresentation.hidden(context.modSpec(), value.getPath()) && super.isNonDefault(value);
    }

    @Override protected boolean isAnyNondefault() {
        // The section also counts as changed when the learning mode differs from its default,
        // since the mode is not one of the section's own entries.
        return super.isAnyNondefault()
                || modeControl() && !ConfigPresentation.modeState().equals(ConfigPresentation.defaultMode());
    }

    @Override protected void createResetButton() {
        resetButton = Button.builder(UiText.tr("settings.reset_section"), button -> {
            ArrayList<ConfigurationScreen.UndoManager.Step<?>> steps = new ArrayList<>();
            // Adds one undo step for each visible, non-list value that differs from its default.
            // The new value is what the spec's correct returns for null, and the old value is the
            // current raw value.
            for (UnmodifiableConfig.Entry entry : context.entries()) {
                if (entry.getRawValue() instanceof ModConfigSpec.ConfigValue value && !hidden(entry.getKey())
                        && !(getValueSpec(entry.getKey()) instanceof ModConfigSpec.ListValueSpec)
                        && isNonDefault(value)) {
                    String key = entry.getKey();
                    Consumer<Object> set = v -> { value.set(v); onChanged(key); };
                    steps.add(undoManager.step(set, getValueSpec(key).correct(null), set, value.getRaw()));
                }
            }
            // A mode reset step is appended only at the mode control's level and only when the
            // mode is not at its default.
            if (modeControl() && !ConfigPresentation.modeState().equals(ConfigPresentation.defaultMode())) {
                steps.add(undoManager.step(this::setMode, ConfigPresentation.defaultMode(), this::setMode,
                        ConfigPresentation.modeState()));
            }
            // All steps go to the undo manager in a single call, then the screen is rebuilt to
            // show the reset values.
            undoManager.add(steps);
            rebuild();
        }).tooltip(Tooltip.create(UiText.tr("settings.reset_section.tooltip"))).width(120).build();
    }
}
