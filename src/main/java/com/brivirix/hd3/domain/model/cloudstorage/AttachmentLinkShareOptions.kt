/*
 * Declares an empty class of link share options that holds no state.
 */
package com.brivirix.hd3.domain.model.cloudstorage

class AttachmentLinkShareOptions
