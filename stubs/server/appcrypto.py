# Stand-in server, part of stubs/server/standin.py: the cryptography the app's requests need.
#  - read_chloe: decrypts the "chloe" field that EncryptionUtil.encryptParams builds
#    (RSA/ECB/PKCS1Padding-encrypted random RC4 key, Base64 NO_WRAP, followed by the RC4 of the
#    Base64 text of the JSON params, re-encoded as UTF-8 and Base64 DEFAULT).
#  - encrypt_for_cipherutil: AES/CBC/PKCS5 encryption with the key and IV that CipherUtil.kt
#    holds, as the login reply's omm_encrypted_datadog_key must be (done by the openssl tool).
# Python's standard library has no RSA, so the private key is parsed from its PEM (PKCS#8 or
# PKCS#1) here and used with pow().
import base64
import json
import subprocess


def _der_read(buf, pos):
    """One DER element at pos: (tag, content start, content end)."""
    tag = buf[pos]
    length = buf[pos + 1]
    pos += 2
    if length & 0x80:
        n = length & 0x7F
        length = int.from_bytes(buf[pos:pos + n], "big")
        pos += n
    return tag, pos, pos + length


def _der_children(buf, start, end):
    out = []
    pos = start
    while pos < end:
        tag, cstart, cend = _der_read(buf, pos)
        out.append((tag, cstart, cend))
        pos = cend
    return out


class RsaPrivateKey:
    def __init__(self, pem_text):
        lines = pem_text.splitlines()
        begin = next(i for i, l in enumerate(lines) if l.startswith("-----BEGIN "))
        end = next(i for i, l in enumerate(lines) if l.startswith("-----END "))
        der = base64.b64decode("".join(lines[begin + 1:end]))
        _, s, e = _der_read(der, 0)
        items = _der_children(der, s, e)
        if lines[begin].startswith("-----BEGIN PRIVATE KEY"):
            # PKCS#8: version, algorithm, OCTET STRING holding the PKCS#1 key
            _, os_start, os_end = items[2]
            der = der[os_start:os_end]
            _, s, e = _der_read(der, 0)
            items = _der_children(der, s, e)
        ints = [int.from_bytes(der[a:b], "big") for (t, a, b) in items if t == 0x02]
        # RSAPrivateKey: version, n, e, d, p, q, dp, dq, qinv
        self.n, self.e, self.d = ints[1], ints[2], ints[3]
        self.size = (self.n.bit_length() + 7) // 8

    def decrypt_pkcs1(self, data):
        m = pow(int.from_bytes(data, "big"), self.d, self.n).to_bytes(self.size, "big")
        if m[0] != 0 or m[1] != 2:
            raise ValueError("bad PKCS#1 v1.5 padding")
        sep = m.index(0, 2)
        if sep < 10:
            raise ValueError("bad PKCS#1 v1.5 padding")
        return m[sep + 1:]


def rc4(key, text):
    """EncryptionUtil.RC4 on characters: key and text are str, the result is str."""
    s = list(range(256))
    k = [ord(key[i % len(key)]) for i in range(256)]
    j = 0
    for i in range(256):
        j = (j + s[i] + k[i]) % 256
        s[i], s[j] = s[j], s[i]
    out = []
    i = j = 0
    for ch in text:
        i = (i + 1) % 256
        j = (j + s[i]) % 256
        s[i], s[j] = s[j], s[i]
        out.append(chr(ord(ch) ^ s[(s[i] + s[j]) % 256]))
    return "".join(out)


def read_chloe(private_key, chloe):
    """The params dict carried by a chloe value."""
    chloe = chloe.strip()
    # The RSA part is Base64 NO_WRAP of exactly one key-size block.
    rsa_len = 4 * ((private_key.size + 2) // 3)
    head = chloe[:rsa_len]
    if head.startswith("null"):
        raise ValueError("chloe carries no RSA block (the app had no public key)")
    key = private_key.decrypt_pkcs1(base64.b64decode(head)).decode("ascii")
    body = base64.b64decode("".join(chloe[rsa_len:].split())).decode("utf-8")
    plain_b64 = rc4(key, body)
    text = base64.b64decode("".join(plain_b64.split())).decode("utf-8")
    params = json.loads(text)
    if not isinstance(params, dict):
        raise ValueError("chloe JSON is not an object")
    return params


# CipherUtil.kt's key and IV, as given there.
CIPHERUTIL_KEY = b"YOUR_AES_KEY_PLACEHOLDER_32BYTES"
CIPHERUTIL_IV = b"YOUR_IV_16_BYTES"


def encrypt_for_cipherutil(plain):
    """Base64 (no wrap) of AES-256-CBC/PKCS5 ciphertext that CipherUtil.decryptDataDogApiKey reads."""
    out = subprocess.run(
        ["openssl", "enc", "-aes-256-cbc", "-nosalt",
         "-K", CIPHERUTIL_KEY.hex(), "-iv", CIPHERUTIL_IV.hex()],
        input=plain.encode("utf-8"), capture_output=True, check=True).stdout
    return base64.b64encode(out).decode("ascii")
