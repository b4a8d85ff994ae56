// Stand-in for the host: the generic config screen; one button per config file, sections list their values.
package net.neoforged.neoforge.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    protected final ModContainer mod;
    protected final Screen parent;
    private final SectionFactory sectionScreen;
    public final UndoManager undoManager = new UndoManager();

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        this(mod, parent, (owner, type, config, title) -> new ConfigurationSectionScreen(
                ConfigurationSectionScreen.Context.top(mod.getModId(), owner, config,
                        (context, key, element) -> element), title));
    }

    public ConfigurationScreen(ModContainer mod, Screen parent, SectionFactory sectionScreen) {
        super(Component.translatableWithFallback("neoforge.configuration.uitext.title", "%s Configuration", mod.getModInfo().getDisplayName()));
        this.mod = mod;
        this.parent = parent;
        this.sectionScreen = sectionScreen;
    }

    @Override
    protected void init() {
        int y = 40;
        for (ModConfig config : mod.getConfigs()) {
            ModConfig.Type type = config.getType();
            Component title = Component.translatableWithFallback("neoforge.configuration.uitext.type."
                    + type.name().toLowerCase(Locale.ROOT), type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT) + " settings");
            addRenderableWidget(Button.builder(Component.literal(config.getFileName()), b -> minecraft.setScreen(
                    sectionScreen.create(this, type, config, title))).bounds(width / 2 - 100, y, 200, 20).build());
            y += 24;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 100, height - 26, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @FunctionalInterface
    public interface SectionFactory {
        Screen create(ConfigurationScreen owner, ModConfig.Type type, ModConfig config, Component title);
    }

    public static final class UndoManager {
        private final List<List<Step<?>>> undos = new ArrayList<>();
        private final List<List<Step<?>>> redos = new ArrayList<>();

        public <T> Step<T> step(Consumer<T> run, T newValue, Consumer<T> undo, T oldValue) {
            return new Step<>(run, newValue, undo, oldValue);
        }

        public <T> void add(Consumer<T> run, T newValue, Consumer<T> undo, T oldValue) {
            add(step(run, newValue, undo, oldValue));
        }

        public void add(Step<?> step) {
            add(List.of(step));
        }

        public void add(List<Step<?>> steps) {
            List<Step<?>> copy = List.copyOf(steps);
            copy.forEach(Step::redo);
            undos.add(copy);
            redos.clear();
        }

        public boolean canUndo() {
            return !undos.isEmpty();
        }

        public boolean canRedo() {
            return !redos.isEmpty();
        }

        public void undo() {
            if (canUndo()) {
                List<Step<?>> steps = undos.removeLast();
                steps.reversed().forEach(Step::undo);
                redos.add(steps);
            }
        }

        public void redo() {
            if (canRedo()) {
                List<Step<?>> steps = redos.removeLast();
                steps.forEach(Step::redo);
                undos.add(steps);
            }
        }

        public static final class Step<T> {
            private final Consumer<T> run;
            private final T newValue;
            private final Consumer<T> undo;
            private final T oldValue;

            private Step(Consumer<T> run, T newValue, Consumer<T> undo, T oldValue) {
                this.run = run;
                this.newValue = newValue;
                this.undo = undo;
                this.oldValue = oldValue;
            }

            void redo() {
                run.accept(newValue);
            }

            void undo() {
                undo.accept(oldValue);
            }
        }
    }

    /**
     * Rows here sit at fixed 24-pixel steps down the screen, with no scrolling. NeoForge's section
     * screen lays its rows out in a scrolling options list.
     */
    public static class ConfigurationSectionScreen extends Screen {
        protected final Context context;
        protected final Screen parent;
        protected final UndoManager undoManager;
        protected final Map<String, ConfigurationSectionScreen> sectionCache = new HashMap<>();
        protected Button resetButton;
        protected boolean changed;
        private List<Element> elements = List.of();

        public ConfigurationSectionScreen(Context parentContext, Screen parent, Map<String, Object> valueSpecs,
                String key, Set<? extends UnmodifiableConfig.Entry> entrySet, Component title) {
            this(Context.section(parentContext, parent, entrySet, valueSpecs, key), title);
        }

        public ConfigurationSectionScreen(Context context, Component title) {
            super(title);
            this.context = context;
            this.parent = context.parent();
            this.undoManager = context.parent() instanceof ConfigurationScreen owner ? owner.undoManager
                    : context.parent() instanceof ConfigurationSectionScreen section ? section.undoManager
                    : new UndoManager();
        }

        public List<Element> elements() {
            return elements;
        }

        protected String getTranslationKey(String key) {
            ModConfigSpec.ValueSpec spec = getValueSpec(key);
            String translation = spec == null ? null : spec.getTranslationKey();
            return translation != null ? translation : context.modId() + ".configuration." + key;
        }

        protected MutableComponent getTranslationComponent(String key) {
            return Component.translatable(getTranslationKey(key));
        }

        protected Component getTooltipComponent(String key, ModConfigSpec.Range<?> range) {
            MutableComponent tooltip = Component.translatable(getTranslationKey(key) + ".tooltip");
            if (range != null) {
                tooltip = tooltip.append(Component.literal("\n" + range.getMin() + " - " + range.getMax()));
            }
            return tooltip;
        }

        protected ModConfigSpec.ValueSpec getValueSpec(String key) {
            return context.valueSpecs().get(key) instanceof ModConfigSpec.ValueSpec spec ? spec : null;
        }

        protected void onChanged(String key) {
            changed = true;
            if (resetButton != null) {
                resetButton.active = isAnyNondefault();
            }
        }

        protected Element createBooleanValue(String key, ModConfigSpec.ValueSpec spec, Supplier<Boolean> source,
                Consumer<Boolean> target) {
            CycleButton<Boolean> button = CycleButton.<Boolean>builder(
                    value -> Component.translatable(value ? "options.on" : "options.off"))
                    .withValues(List.of(true, false)).withInitialValue(source.get()).displayOnlyValue()
                    .create(0, 0, 150, 20, getTranslationComponent(key), (b, value) -> undoManager.add(
                            v -> { target.accept(v); onChanged(key); }, value,
                            v -> { target.accept(v); onChanged(key); }, source.get()));
            button.setTooltip(Tooltip.create(getTooltipComponent(key, null)));
            return new Element(getTranslationComponent(key), getTooltipComponent(key, null), button);
        }

        protected Element createIntegerValue(String key, ModConfigSpec.ValueSpec spec, Supplier<Integer> source,
                Consumer<Integer> target) {
            return createNumberValue(key, spec, source, target, Integer::valueOf);
        }

        protected Element createLongValue(String key, ModConfigSpec.ValueSpec spec, Supplier<Long> source,
                Consumer<Long> target) {
            return createNumberValue(key, spec, source, target, Long::valueOf);
        }

        protected Element createDoubleValue(String key, ModConfigSpec.ValueSpec spec, Supplier<Double> source,
                Consumer<Double> target) {
            return createNumberValue(key, spec, source, target, Double::valueOf);
        }

        private <T extends Number> Element createNumberValue(String key, ModConfigSpec.ValueSpec spec,
                Supplier<T> source, Consumer<T> target, java.util.function.Function<String, T> parse) {
            return createStringValue(key, text -> {
                try {
                    return spec == null || spec.test(parse.apply(text));
                } catch (NumberFormatException e) {
                    return false;
                }
            }, () -> String.valueOf(source.get()), text -> target.accept(parse.apply(text)));
        }

        protected Element createStringValue(String key, Predicate<String> tester, Supplier<String> source,
                Consumer<String> target) {
            EditBox box = new EditBox(Minecraft.getInstance().font, 0, 0, 150, 20, getTranslationComponent(key));
            box.setMaxLength(256);
            box.setValue(source.get());
            box.setResponder(text -> {
                if (tester.test(text) && !text.equals(source.get())) {
                    undoManager.add(v -> { target.accept(v); onChanged(key); }, text,
                            v -> { target.accept(v); onChanged(key); }, source.get());
                }
            });
            box.setTooltip(Tooltip.create(getTooltipComponent(key, null)));
            return new Element(getTranslationComponent(key), getTooltipComponent(key, null), box);
        }

        protected <T extends Enum<T>> Element createEnumValue(String key, ModConfigSpec.ValueSpec spec,
                Supplier<T> source, Consumer<T> target) {
            List<T> values = List.of(source.get().getDeclaringClass().getEnumConstants());
            CycleButton<T> button = CycleButton.<T>builder(value -> Component.translatable(
                    getTranslationKey(key) + "." + value.name().toLowerCase(Locale.ROOT)))
                    .withValues(values).withInitialValue(source.get()).displayOnlyValue()
                    .create(0, 0, 150, 20, getTranslationComponent(key), (b, value) -> undoManager.add(
                            v -> { target.accept(v); onChanged(key); }, value,
                            v -> { target.accept(v); onChanged(key); }, source.get()));
            return new Element(getTranslationComponent(key), getTooltipComponent(key, null), button);
        }

        protected Element createSection(String key, UnmodifiableConfig specs, UnmodifiableConfig values) {
            if (specs.isEmpty()) {
                return null;
            }
            MutableComponent title = getTranslationComponent(key);
            return new Element(title, getTooltipComponent(key, null), Button.builder(title,
                    b -> minecraft.setScreen(sectionCache.computeIfAbsent(key, k -> new ConfigurationSectionScreen(
                            context, this, specs.valueMap(), key, values.entrySet(), title)).rebuild()))
                    .width(150).build(), false);
        }

        protected Collection<? extends Element> createSyntheticValues() {
            return List.of();
        }

        protected boolean isNonDefault(ModConfigSpec.ConfigValue<?> value) {
            return !Objects.equals(value.getRaw(), value.getDefault());
        }

        protected boolean isAnyNondefault() {
            for (UnmodifiableConfig.Entry entry : context.entries()) {
                if (entry.getRawValue() instanceof ModConfigSpec.ConfigValue<?> value
                        && !(getValueSpec(entry.getKey()) instanceof ModConfigSpec.ListValueSpec)
                        && isNonDefault(value)) {
                    return true;
                }
            }
            return false;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        protected void createResetButton() {
            resetButton = Button.builder(Component.translatableWithFallback("neoforge.configuration.uitext.reset", "Reset"), b -> {
                List<UndoManager.Step<?>> steps = new ArrayList<>();
                for (UnmodifiableConfig.Entry entry : context.entries()) {
                    if (entry.getRawValue() instanceof ModConfigSpec.ConfigValue value && isNonDefault(value)) {
                        String key = entry.getKey();
                        Consumer<Object> set = v -> { value.set(v); onChanged(key); };
                        steps.add(undoManager.step(set, value.getDefault(), set, value.getRaw()));
                    }
                }
                undoManager.add(steps);
                rebuild();
            }).width(120).build();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Element createValue(String key, ModConfigSpec.ConfigValue value) {
            ModConfigSpec.ValueSpec spec = getValueSpec(key);
            Object current = value.getRaw();
            Consumer set = value::set;
            if (current instanceof Boolean) {
                return createBooleanValue(key, spec, () -> (Boolean) value.getRaw(), set);
            }
            if (current instanceof Integer) {
                return createIntegerValue(key, spec, () -> (Integer) value.getRaw(), set);
            }
            if (current instanceof Long) {
                return createLongValue(key, spec, () -> (Long) value.getRaw(), set);
            }
            if (current instanceof Double) {
                return createDoubleValue(key, spec, () -> (Double) value.getRaw(), set);
            }
            if (current instanceof Enum<?>) {
                return createEnumValue(key, spec, () -> (Enum) value.getRaw(), set);
            }
            if (current instanceof String) {
                return createStringValue(key, text -> spec == null || spec.test(text),
                        () -> (String) value.getRaw(), set);
            }
            // Values of any other type, lists included, get no row here. NeoForge opens a separate
            // editing screen for list values.
            return null;
        }

        public ConfigurationSectionScreen rebuild() {
            buildElements();
            if (minecraft != null) {
                rebuildWidgets();
            }
            return this;
        }

        private void buildElements() {
            List<Element> list = new ArrayList<>();
            for (UnmodifiableConfig.Entry entry : context.entries()) {
                String key = entry.getKey();
                Element element = null;
                if (entry.getRawValue() instanceof ModConfigSpec.ConfigValue<?> value) {
                    element = createValue(key, value);
                } else if (entry.getRawValue() instanceof UnmodifiableConfig values
                        && context.valueSpecs().get(key) instanceof UnmodifiableConfig specs) {
                    element = createSection(key, specs, values);
                }
                if (element != null) {
                    element = context.filter().filter(context, key, element);
                }
                if (element != null) {
                    list.add(element);
                }
            }
            list.addAll(createSyntheticValues());
            elements = List.copyOf(list);
            createResetButton();
            if (resetButton != null) {
                resetButton.active = isAnyNondefault();
            }
        }

        /**
         * This stub adds only the reset and done buttons. NeoForge's section screen also has an
         * undo button.
         */
        @Override
        protected void init() {
            if (resetButton == null) {
                buildElements();
            }
            int y = 32;
            for (Element element : elements) {
                AbstractWidget widget = element.getWidget();
                if (widget != null) {
                    widget.setPosition(width / 2 + 5, y);
                    addRenderableWidget(widget);
                }
                y += 24;
            }
            if (resetButton != null) {
                resetButton.setPosition(width / 2 - 185, height - 26);
                addRenderableWidget(resetButton);
            }
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                    .bounds(width / 2 - 60, height - 26, 120, 20).build());
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
            int y = 38;
            for (Element element : elements) {
                if (element.getName() != null) {
                    graphics.drawString(font, element.getName(), width / 2 - 155, y, 0xFFFFFF);
                }
                y += 24;
            }
        }

        @Override
        public void onClose() {
            if (changed) {
                context.modSpec().save();
            }
            minecraft.setScreen(parent);
        }

        public static class Element {
            private final Component name;
            private final Component tooltip;
            private final AbstractWidget widget;
            private final boolean undoable;

            public Element(Component name, Component tooltip, AbstractWidget widget) {
                this(name, tooltip, widget, true);
            }

            /** Every element shows its name beside its widget; a section's button is not undoable. */
            public Element(Component name, Component tooltip, AbstractWidget widget, boolean undoable) {
                this.name = name;
                this.tooltip = tooltip;
                this.widget = widget;
                this.undoable = undoable;
            }

            public Component getName() {
                return name;
            }

            public Component getTooltip() {
                return tooltip;
            }

            public AbstractWidget getWidget() {
                return widget;
            }

            boolean undoable() {
                return undoable;
            }
        }

        @FunctionalInterface
        public interface Filter {
            Element filter(Context context, String key, Element original);
        }

        public record Context(String modId, Screen parent, ModConfig modConfig, ModConfigSpec modSpec,
                Set<? extends UnmodifiableConfig.Entry> entries, Map<String, Object> valueSpecs, List<String> keylist,
                Filter filter) {
            public static Context top(String modId, Screen parent, ModConfig modConfig, Filter filter) {
                ModConfigSpec spec = modConfig.getSpec();
                return new Context(modId, parent, modConfig, spec, spec.getValues().entrySet(),
                        spec.getSpec().valueMap(), List.of(), filter);
            }

            public static Context section(Context parentContext, Screen parent,
                    Set<? extends UnmodifiableConfig.Entry> entries, Map<String, Object> valueSpecs, String key) {
                List<String> keys = new ArrayList<>(parentContext.keylist());
                keys.add(key);
                return new Context(parentContext.modId(), parent, parentContext.modConfig(), parentContext.modSpec(),
                        entries, valueSpecs, List.copyOf(keys), parentContext.filter());
            }
        }
    }
}
