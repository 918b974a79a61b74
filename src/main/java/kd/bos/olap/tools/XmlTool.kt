/*
 * Reads and edits the name/value pairs held in context-param elements of an XML file. Each
 * function builds its own parser factory, disables external entity and DTD loading, and parses the
 * whole file. It then walks every context-param element below the root in document order, using
 * only those with exactly one param-name. getInitParams collects all pairs and turns any failure
 * into an empty map. getInitParamByKey returns the first matching value and lets errors propagate.
 * findByKeyAndUpdateValue changes the first match and rewrites the file through save.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olap.tools

import com.sun.org.apache.xerces.internal.dom.ElementImpl

import java.io.File
import java.util.HashMap

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document
import org.w3c.dom.Node

class XmlTool {
    companion object{
        /**
         * Tag names are matched by exact node name, so a prefixed element such as x:context-param
         * would not be found.
         */
        private val param_tag = "context-param"
        private val param_name_tag = "param-name"
        private val param_value_tag = "param-value"

        fun getInitParams(path: String): HashMap<String, String> {
            val hashMap = HashMap<String, String>()
            if (path.isBlank()) {
                return hashMap
            }
            val dbf = DocumentBuilderFactory.newInstance()
            try {
                disableExternalEntities(dbf)
                val builder = dbf.newDocumentBuilder()
                // The path goes to parse as a URI string, whereas getInitParamByKey wraps it in a
                // File.
                val doc = builder.parse(path)
                val webapp = doc.documentElement
                // Matches context-param elements at any depth, not only direct children of the
                // root; the per-param searches below are likewise deep.
                val params = webapp.getElementsByTagName(param_tag)
                val length = params.length
                for (i in 0 until length) {
                    val param = params.item(i)
                    // Only element nodes count. The type check also smart-casts so
                    // getElementsByTagName is callable, and nodes of any other DOM implementation
                    // are skipped.
                    if (param.nodeType == Node.ELEMENT_NODE && param is ElementImpl) {
                        val paramName = param.getElementsByTagName(param_name_tag)
                        // Params with zero or several names or values are skipped silently.
                        // Duplicate names overwrite, so values 1 then 2 for name a leave a=2.
                        if (paramName.length == 1) {
                            val paramValue = param.getElementsByTagName(param_value_tag)
                            if (paramValue.length == 1) {
                                val name = paramName.item(0).textContent.trim()
                                val value = paramValue.item(0).textContent.trim()
                                hashMap[name] = value
                            }
                        }
                    }
                }
                return hashMap
            } catch (ex: Exception) {
                return HashMap()
            }
        }

        /**
         * Returns the first matching value, or null for a blank path or no match. Unlike
         * getInitParams, parse errors propagate, and a match without exactly one value throws
         * IllegalArgumentException.
         */
        fun getInitParamByKey(path: String, key: String): String? {
            if (path.isBlank()) {
                return null
            }
            val dbf = DocumentBuilderFactory.newInstance()
            disableExternalEntities(dbf)
            val builder = dbf.newDocumentBuilder()
            val doc = builder.parse(File(path))
            val webapp = doc.documentElement
            val params = webapp.getElementsByTagName(param_tag)
            val length = params.length
            for (i in 0 until length) {
                val param = params.item(i)
                if (param.nodeType == Node.ELEMENT_NODE && param is ElementImpl) {
                    val paramName = param.getElementsByTagName(param_name_tag)
                    if (paramName.length == 1) {
                        val node = paramName.item(0)
                        // Only the stored name is trimmed, so a key with surrounding spaces never
                        // matches. Unlike getInitParams, the first of several duplicates wins.
                        if (node.textContent.trim() == key) {
                            val paramValue = param.getElementsByTagName(param_value_tag)
                            require(paramValue.length == 1)
                            val valueNode = paramValue.item(0)
                            return valueNode.textContent.trim()
                        }
                    }
                }
            }
            return null
        }

        /**
         * No blank-path check. When no param has the key, the file is left untouched and the call
         * returns normally.
         */
        fun findByKeyAndUpdateValue(xmlFilePath: String, key: String, value: String) {
            val dbf = DocumentBuilderFactory.newInstance()
            disableExternalEntities(dbf)
            val builder = dbf.newDocumentBuilder()
            val doc = builder.parse(xmlFilePath)
            val webapp = doc.documentElement
            val params = webapp.getElementsByTagName(param_tag)
            val length = params.length
            for (i in 0 until length) {
                val param = params.item(i)
                if (param.nodeType == Node.ELEMENT_NODE && param is ElementImpl) {
                    val paramName = param.getElementsByTagName(param_name_tag)
                    if (paramName.length == 1) {
                        val node = paramName.item(0)
                        if (node.textContent.trim() == key) {
                            val paramValue = param.getElementsByTagName(param_value_tag)
                            require(paramValue.length == 1)
                            val valueNode = paramValue.item(0)
                            // Assigning textContent replaces every child of param-value with one
                            // text node holding value untrimmed.
                            valueNode.textContent = value
                            // Writes the whole in-memory document back over the same path. Later
                            // params with the same name keep their old values because the loop
                            // stops here.
                            save(doc, xmlFilePath)
                            return
                        }
                    }
                }
            }
        }

        // keeps the parser from resolving external entities and DTDs
        private fun disableExternalEntities(dbf: DocumentBuilderFactory) {
            // setFeature throws ParserConfigurationException if the factory lacks a feature.
            // getInitParams swallows it; the other functions pass it on.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }

        @Throws(TransformerException::class)
        private fun save(document: Document, xmlFilePath: String) {
            val factory = TransformerFactory.newInstance()
            val transformer = factory.newTransformer()
            // An identity transform with default output properties writes to xmlFilePath as a
            // system ID. Failures reach findByKeyAndUpdateValue's caller as TransformerException.
            transformer.transform(DOMSource(document), StreamResult(xmlFilePath))
        }
    }

}
