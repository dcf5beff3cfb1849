package de.evlalia.ostarena;

/**
 * Checked exception with no fields; callers tell it apart only by type.
 */
public class NewModuleNoInternetException extends Exception
{
    // does not have Internet
}
