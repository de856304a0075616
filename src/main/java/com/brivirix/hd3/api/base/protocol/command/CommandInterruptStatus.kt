/*
 * Declares an interface for a command's interrupt status; it has no members.
 */
package com.brivirix.hd3.api.base.protocol.command

interface CommandInterruptStatus
