// Stand-in for the host IDE's API: FileEditorState, what an editor restores (nothing is restored by the stand-in).
package com.intellij.openapi.fileEditor

interface FileEditorState
