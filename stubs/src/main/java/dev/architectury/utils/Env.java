// Stand-in for the host: which side code runs on.
package dev.architectury.utils;

public enum Env {
    CLIENT,
    SERVER
}
