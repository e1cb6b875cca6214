package BelvoVik;

/**
 * Platform support for JDK below 2.
 */
class LegacyJdkSupport implements PlatformSupport {
}
