// Stand-in for the host: a message carried by a command error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
