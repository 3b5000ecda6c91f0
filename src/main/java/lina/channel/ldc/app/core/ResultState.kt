/*
 * An enum with two values, CALLBACK and PLUGIN, used as a routing choice.
 */
package lina.channel.ldc.app.core

// Who receives the result of an activity that AbstractActivity launched.
enum class ResultState {
    CALLBACK, PLUGIN
}
