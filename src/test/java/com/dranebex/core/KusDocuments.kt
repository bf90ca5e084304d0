/*
 * Small string builders for resource documents: entry makes one typed resource, doc wraps data and
 * included, and rel makes one relationship. For example, entry("user", "u1") gives a user with
 * empty attributes and relationships.
 */
package com.dranebex.core

/**
 * Builds the service's documents for the tests.
 */
object KusDocuments {
    const val SETTINGS = """{"widgetType":"CHAT_KB","teamName":"Team","enabled":true,"closableChat":true,
        "singleSessionChat":false,"noHistory":false,"showBrandingIdentifier":true,"showTypingIndicatorCustomerWeb":true,
        "showTypingIndicatorWeb":true,"sharedPubNubKeySet":{"publishKey":"pub","subscribeKey":"sub"}}"""

    fun entry(type: String, id: String, attributes: String = "{}", relationships: String = "{}") =
        """{"type":"$type","id":"$id","attributes":$attributes,"relationships":$relationships}"""

    fun doc(data: String, included: String = "[]") = """{"data":$data,"included":$included}"""

    fun rel(id: String) = """{"data":{"id":"$id"}}"""
}
