/*
 * Names the two target environments: test and production.
 */
package si.fenrelor.next.core.furs

enum class FursEnvironment {
    TEST,
    PRODUCTION,
}
