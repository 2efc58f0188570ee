import os
import shutil
import sys
import tarfile
import tempfile

TARGET_NAME = "jetbrains_extension"


def register(ipython, debug):
    ipython.kernel.comm_manager.register_target(TARGET_NAME, lambda comm, open_msg: _Extension(comm, debug))


class _Upload:
    def __init__(self, path, untargz):
        self.path = path
        self.untargz = untargz
        self.file = tempfile.NamedTemporaryFile(delete=False)

    def finish(self):
        self.file.close()
        try:
            if self.untargz:
                os.makedirs(self.path, exist_ok=True)
                with tarfile.open(self.file.name, "r:gz") as archive:
                    archive.extractall(self.path)
            else:
                parent = os.path.dirname(self.path)
                if parent:
                    os.makedirs(parent, exist_ok=True)
                shutil.copyfile(self.file.name, self.path)
        finally:
            os.remove(self.file.name)


class _Extension:
    """Handles the IDE's messages: {"model_name": <model class name>, "args": {...}}, chunk bytes in buffers[0]."""

    def __init__(self, comm, debug):
        self.comm = comm
        self.debug = debug
        self.uploads = {}
        comm.on_msg(self.on_msg)

    def log(self, text):
        if self.debug:
            print("jetbrains_extension: " + text, file=sys.__stderr__)

    def send(self, model_name, args):
        self.comm.send(data={"model_name": model_name, "args": args})

    def on_msg(self, msg):
        data = msg["content"]["data"]
        model_name, args = data.get("model_name"), data.get("args") or {}
        self.log("got %s %s" % (model_name, args))
        if model_name == "UploadFileRequest":
            error = None
            try:
                self.uploads[args["handle"]] = _Upload(args["path"], args["untargz"])
            except Exception as e:
                error = _error(e)
            self.send("UploadFileReply", {"handle": args["handle"], "error": error})
        elif model_name == "FileChunk":
            handle, error = args["handle"], None
            try:
                upload = self.uploads[handle]
                upload.file.write(bytes(msg["buffers"][0]) if msg.get("buffers") else b"")
                if args["final"]:
                    del self.uploads[handle]
                    upload.finish()
            except Exception as e:
                self.uploads.pop(handle, None)
                error = _error(e)
            self.send("FileChunkAck", {"handle": handle, "number": args["number"], "error": error})
        else:
            self.send("Error", {"code": 1, "message": "Unknown message %s" % model_name})


def _error(e):
    return {"code": getattr(e, "errno", None) or 1, "message": "%s: %s" % (type(e).__name__, e)}
