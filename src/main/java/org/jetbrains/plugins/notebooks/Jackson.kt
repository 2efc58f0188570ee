package org.jetbrains.plugins.notebooks

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/** The project's shared mapper, with the Kotlin module. */
val jackson: ObjectMapper = jacksonObjectMapper()
