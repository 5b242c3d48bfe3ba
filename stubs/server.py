#!/usr/bin/env python3
"""Stand-in for the Fluent Server and an OpenAI-style cloud API, for local runs only.

Serves on 127.0.0.1:PORT (argument, default 8765):
  POST /api/transcribe            Fluent Server: multipart "file" (WAV) -> {"text": ...}
  POST /v1/audio/transcriptions   cloud speech to text: multipart "file" -> {"text": ...}
  POST /v1/chat/completions       cloud LLM stand-in: the last user message tidied
                                  (capitalised, ended with a full stop)
Speech is recognised by Debian's pocketsphinx (pocketsphinx_continuous, pocketsphinx-en-us).
A request without "Authorization: Bearer <token>" gets 401.
"""
import email.parser, json, subprocess, sys, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def recognise(wav):
    with tempfile.NamedTemporaryFile(suffix=".wav") as f:
        f.write(wav)
        f.flush()
        out = subprocess.run(["pocketsphinx_continuous", "-infile", f.name, "-logfn", "/dev/null"],
                             capture_output=True, text=True, check=True).stdout
    return " ".join(out.split())


def uploaded_file(content_type, body):
    message = email.parser.BytesParser().parsebytes(b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    for part in message.get_payload():
        if part.get_param("name", header="content-disposition") == "file":
            return part.get_payload(decode=True)
    raise ValueError("no file part")


def tidy(text):
    text = text.strip()
    if text and text[-1] not in ".!?。！？":
        text += "."
    return text[:1].upper() + text[1:]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        auth = self.headers.get("Authorization", "")
        if not (auth.startswith("Bearer ") and auth[7:].strip()):
            return self.reply(401, {"error": "unauthorized"})
        try:
            if self.path in ("/api/transcribe", "/v1/audio/transcriptions"):
                answer = {"text": recognise(uploaded_file(self.headers["Content-Type"], body))}
            elif self.path == "/v1/chat/completions":
                user = [m["content"] for m in json.loads(body)["messages"] if m["role"] == "user"][-1]
                answer = {"choices": [{"index": 0, "message": {"role": "assistant", "content": tidy(user)}}]}
            else:
                return self.reply(404, {"error": "not found"})
        except (ValueError, KeyError, IndexError, subprocess.CalledProcessError) as e:
            return self.reply(400, {"error": str(e)})
        self.reply(200, answer)

    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
