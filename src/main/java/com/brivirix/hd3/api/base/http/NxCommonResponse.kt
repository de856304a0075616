/*
 * Declares a response interface that has no members.
 */
package com.brivirix.hd3.api.base.http

interface NxCommonResponse
