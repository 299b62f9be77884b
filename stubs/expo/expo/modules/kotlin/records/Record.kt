// Stand-in for Expo's module runtime (the host, not part of this project): a value that crosses the
// bridge as a JavaScript object. The host builds it with its no-argument constructor and sets each
// @Field property from the object's key of the same name.
package expo.modules.kotlin.records

interface Record
