package lina.channel.ldc.app.plugin

import java.util.Hashtable

/** Lambda that runs `import1` on the plugin's ICR protocol. */
class CertImport1Lambda(private val plugin: lina.channel.ldc.app.plugin.CertPlugin) {

    /** Invokes `import1` on the underlying ICR protocol. */
    fun invoke(): Hashtable<String, Any> {
        return plugin.icrProtocol.import1()
    }
}
