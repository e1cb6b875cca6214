package BelvoVik;

/**
 * Platform support for JDK 2 and 3.
 */
class Jdk2Support implements PlatformSupport {
}
