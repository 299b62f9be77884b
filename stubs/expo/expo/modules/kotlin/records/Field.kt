// Stand-in for Expo's module runtime (the host): marks a Record property that the host fills from
// the JavaScript object's key of the same name.
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
