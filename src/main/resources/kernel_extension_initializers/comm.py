def _jb_extension_install(debug):
    # The IDE answers this input request with the extension's sources as a base64 zip.
    import base64, io, sys, tempfile, zipfile
    sources = base64.b64decode(input())
    target = tempfile.mkdtemp(prefix="jb_kernel_extension_")
    zipfile.ZipFile(io.BytesIO(sources)).extractall(target)
    sys.path.insert(0, target)
    import jetbrains_jupyter_kernel_extension
    jetbrains_jupyter_kernel_extension.register(get_ipython(), debug)
