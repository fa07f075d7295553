// Stand-in for the Adjust SDK's com.adjust.sdk.LogLevel, with only the level the reader sets.
package com.adjust.sdk;

public enum LogLevel {
    ERROR
}
