// Stand-in for the host: marks a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
