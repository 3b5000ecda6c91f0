package lina.channel.ldc.app.plugin

import java.util.Hashtable

/** Lambda that runs `import2` on the plugin's ICR protocol. */
class CertImport2Lambda(private val plugin: lina.channel.ldc.app.plugin.CertPlugin) {

    /** Invokes `import2` on the underlying ICR protocol. */
    fun invoke(): Hashtable<String, Any> {
        return plugin.icrProtocol.import2()
    }
}
