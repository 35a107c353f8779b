// Stand-in for expo-modules-core's Promise (the module core needs React Native's native
// libraries): how an AsyncFunction settles the promise that JS awaits.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
