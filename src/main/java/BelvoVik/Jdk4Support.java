package BelvoVik;

/**
 * Platform support for JDK 4 and higher.
 */
class Jdk4Support implements PlatformSupport {
}
