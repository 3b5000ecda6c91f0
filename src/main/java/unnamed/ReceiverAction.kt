/*
 * Each key serves BroadcastManager as both the intent action and the extra name, so keys must stay
 * distinct.
 */
package unnamed

// The web screen's local broadcasts; `key` is the action (and the page event) of each.
enum class ReceiverAction(val key: String) {
    ACTION_A("lina.channel.ldc.app.action.PAGE_FINISHED"),
    ACTION_B("lina.channel.ldc.app.action.PAUSE"),
    ACTION_C("lina.channel.ldc.app.action.RESUME"),
    ACTION_D("lina.channel.ldc.app.action.DESTROY"),
    ACTION_E("lina.channel.ldc.app.action.EVENT"),
}
