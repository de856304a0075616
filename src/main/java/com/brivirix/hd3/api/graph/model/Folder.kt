/*
 * Describes one server folder with its parent link and type; color and changeType are mutable, so
 * they can be updated after creation.
 */
package com.brivirix.hd3.api.graph.model

import com.brivirix.hd3.domain.model.ChangeType
import com.brivirix.hd3.domain.model.NxFolderPermission

data class Folder(
    val id: String,
    val parentId: String,
    val name: String,
    val type: FolderType,
    var color: Int?,
    var changeType: ChangeType? = null,
    val permission: NxFolderPermission? = null)
