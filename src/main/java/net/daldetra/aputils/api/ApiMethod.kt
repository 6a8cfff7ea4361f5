/*
 * Picks how BaseApi.request sends parameters: as a query string or as a form body.
 */
package net.daldetra.aputils.api

enum class ApiMethod {
    Get,
    Post
}
