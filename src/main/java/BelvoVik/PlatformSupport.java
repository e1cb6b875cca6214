package BelvoVik;

/**
 * The platform support that ExpectSession selects for the running JDK.
 */
interface PlatformSupport {
}
