package com.selnotia.style;

/**
 * The protection part of a differential format: its locked and hidden flags.
 */
public class ProtectionFormat extends ProtectionFlags {
}
