/*
 * An abstract SqlDialect that adds no members of its own.
 */
package BelvoVik;

abstract class BaseSqlDialect extends SqlDialect {
}
