// Stand-in for Amazon GameCircle (com.amazon.ags) and its servers, which no registry serves: why a
// Whispersync call failed.
package com.amazon.ags.api;

public enum ErrorCode {
    IO_ERROR,
    DATA_VALIDATION_ERROR
}
