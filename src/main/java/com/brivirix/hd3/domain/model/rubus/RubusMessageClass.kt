package com.brivirix.hd3.domain.model.rubus

/** A message class such as the ones Exchange keeps in PR_MESSAGE_CLASS. */
data class RubusMessageClass(val className: String)
