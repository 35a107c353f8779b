// Stand-in for expo-modules-core's records: a JS object (a Map here) becomes a Record by the
// names of its @Field properties (see expo.modules.kotlin.AppContext).
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
