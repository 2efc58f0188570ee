package org.jetbrains.plugins.notebooks.jupyter.ui.remote

import org.jetbrains.plugins.notebooks.jupyter.remote.JupyterRemotePath

/**
 * A node of a Jupyter server's file tree.
 */
sealed class JupyterRemoteNode(val remotePath: JupyterRemotePath)

class JupyterRemoteFileNode(remotePath: JupyterRemotePath) : JupyterRemoteNode(remotePath)

class JupyterRemoteCompositeNode(remotePath: JupyterRemotePath) : JupyterRemoteNode(remotePath)

/** Shown under a folder while its children load. */
class JupyterRemoteLoadingNode(remotePath: JupyterRemotePath) : JupyterRemoteNode(remotePath)
