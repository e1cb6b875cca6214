package BelvoVik;

/**
 * The digest a BaseTransform feeds.
 */
interface Engine extends Digest {
}
