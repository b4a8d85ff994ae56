// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue<T> {
    }
    public static class DoubleValue {
    }
    public static class EnumValue<T> {
    }
    public static class IntValue {
    }
    public static class ListValueSpec {
    }
    public static class Range<T> {
    }
    public static class ValueSpec {
    }
}
