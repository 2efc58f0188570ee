// Stand-in for the host IDE's API: ExtensionPointName and the loader of META-INF/plugin.xml (services, extensions, actions, listeners).
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import org.w3c.dom.Element
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T>
    get() = withAttributes().map { it.first }

  // Typed by the interface the descriptor declares for this point.
  @Suppress("UNCHECKED_CAST")
  val extensions: Array<T>
    get() = extensionList.let { list ->
      val type = PluginDescriptor.extensionPoints[name]?.let { PluginDescriptor.classForName(it) } ?: Any::class.java
      (java.lang.reflect.Array.newInstance(type, list.size) as Array<T>).also { list.forEachIndexed { i, e -> it[i] = e } }
    }

  // Host-internal: each extension with its tag's attributes (language=, filetype=, extensions=, ...).
  @Suppress("UNCHECKED_CAST")
  fun withAttributes(): List<Pair<T, Map<String, String>>> =
    PluginDescriptor.extensions.filter { it.epName == name && it.implementation != null }
      .map { (instances.computeIfAbsent(it) { d -> create(d) } as T) to it.attributes }

  fun forAttribute(attribute: String, value: String): List<T> =
    withAttributes().filter { it.second[attribute] == value }.map { it.first }

  companion object {
    private val instances = ConcurrentHashMap<ExtensionDescriptor, Any>()

    // fieldName= names a static field of the class (fileType).
    private fun create(d: ExtensionDescriptor): Any = d.attributes["fieldName"]?.let {
      PluginDescriptor.classForName(d.implementation!!).getField(it).get(null)
    } ?: PluginDescriptor.instantiate(d.implementation!!, null)

    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}

internal class ServiceDescriptor(val serviceInterface: String, val serviceImplementation: String)

internal class ExtensionDescriptor(val epName: String, val implementation: String?, val attributes: Map<String, String>)

internal class ListenerDescriptor(val listenerClass: String, val topic: String)

internal object PluginDescriptor {
  val applicationServices = mutableListOf<ServiceDescriptor>()
  val projectServices = mutableListOf<ServiceDescriptor>()
  val extensionPoints = mutableMapOf<String, String>()
  val extensions = mutableListOf<ExtensionDescriptor>()
  val actions = mutableMapOf<String, String>()
  val applicationListeners = mutableListOf<ListenerDescriptor>()
  val projectListeners = mutableListOf<ListenerDescriptor>()

  init {
    for (url in javaClass.classLoader.getResources("META-INF/plugin.xml")) {
      url.openStream().use { read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement) }
    }
  }

  private fun Element.elements() = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

  private fun read(root: Element) {
    for (section in root.elements()) {
      val ns = section.getAttribute("defaultExtensionNs")
      for (e in section.elements()) {
        val attributes = (0 until e.attributes.length).associate { e.attributes.item(it).run { nodeName to nodeValue } }
        val impl = attributes["serviceImplementation"] ?: attributes["implementationClass"] ?: attributes["implementation"]
                   ?: attributes["instance"]
        // An extension point declared with beanClass= instead of interface= makes getValue throw
        // NoSuchElementException in this stub, while IntelliJ accepts either form.
        when (section.tagName) {
          "extensionPoints" -> extensionPoints[attributes["qualifiedName"] ?: attributes.getValue("name")] = attributes.getValue("interface")
          "extensions" -> when (e.tagName) {
            "applicationService" -> applicationServices += ServiceDescriptor(attributes["serviceInterface"] ?: impl!!, impl!!)
            "projectService" -> projectServices += ServiceDescriptor(attributes["serviceInterface"] ?: impl!!, impl!!)
            else -> extensions += ExtensionDescriptor("$ns.${e.tagName}", impl, attributes)
          }
          "actions" -> actions[attributes.getValue("id")] = attributes.getValue("class")
          "applicationListeners" -> applicationListeners += ListenerDescriptor(attributes.getValue("class"), attributes.getValue("topic"))
          "projectListeners" -> projectListeners += ListenerDescriptor(attributes.getValue("class"), attributes.getValue("topic"))
        }
      }
    }
  }

  fun classForName(name: String): Class<*> = Class.forName(name, true, javaClass.classLoader)

  // A Kotlin object gives its INSTANCE; otherwise a (Project) or () constructor, private ones too.
  @Suppress("UNCHECKED_CAST")
  fun <T> instantiate(className: String, project: Project?): T {
    val cls = classForName(className)
    cls.declaredFields.find { it.name == "INSTANCE" && Modifier.isStatic(it.modifiers) && it.type == cls }?.let { return it.get(null) as T }
    val constructor = cls.declaredConstructors.find { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
                        ?.takeIf { project != null } ?: cls.getDeclaredConstructor()
    constructor.isAccessible = true
    return (if (constructor.parameterCount == 1) constructor.newInstance(project) else constructor.newInstance()) as T
  }

  fun listeners(descriptors: List<ListenerDescriptor>, listenerClass: Class<*>, project: Project?): List<Any> =
    descriptors.filter { it.topic == listenerClass.name }.map { instantiate(it.listenerClass, project) }
}
