/*
 * Declares a class with no members, whose instances carry no data beyond their type.
 */
package net.daldetra.apcore.sync.usersync

class NewTrailTodosEvent
