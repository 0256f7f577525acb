// A stand-in for the support-chat server, which cannot be had here. It speaks the contract the
// chat client expects (plain HTTP plus socket.io) and does the real work in memory: each device's
// conversation and last metadata, uploads kept in a fresh temp folder per run, and an agent side
// so that a reply and typing can be produced on demand.
'use strict';
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 3000);
const HOST = process.env.HOST || '127.0.0.1';
const apps = new Map(Object.entries(JSON.parse(fs.readFileSync(path.join(__dirname, 'apps.json'), 'utf8'))));
const uploadDir = fs.mkdtempSync(path.join(os.tmpdir(), 'chat-uploads-'));
const uploads = new Map(); // file name -> content type; only stored files are served
const conversations = new Map(); // room "<bundleId>:<deviceId>" -> conversation

const roomOf = (bundleId, deviceId) => `${bundleId}:${deviceId}`;
const hasIds = (data) => !!(data && typeof data.bundleId === 'string' && data.bundleId
    && typeof data.deviceId === 'string' && data.deviceId);

function conversation({ bundleId, deviceId }) {
    const room = roomOf(bundleId, deviceId);
    if (!conversations.has(room)) {
        conversations.set(room, { messages: [], metadata: null, pushOpened: 0, typingAt: 0 });
    }
    return conversations.get(room);
}

// Stamps and stores a message; timestamps grow strictly within a conversation, even within one ms.
function store(conv, fields) {
    const last = conv.messages.length ? conv.messages[conv.messages.length - 1].timestamp : 0;
    const message = { ...fields, id: crypto.randomUUID(), timestamp: Math.max(Date.now(), last + 1) };
    conv.messages.push(message);
    return message;
}

function fail(status, error) {
    throw Object.assign(new Error(error), { status });
}

function requireIds(data) {
    if (!hasIds(data)) fail(400, 'bundleId and deviceId are required');
    return data;
}

async function readBody(req) {
    const chunks = [];
    for await (const chunk of req) chunks.push(chunk);
    return Buffer.concat(chunks);
}

async function readJson(req) {
    const text = (await readBody(req)).toString('utf8');
    let body;
    try {
        body = text ? JSON.parse(text) : {};
    } catch (e) {
        fail(400, 'invalid JSON');
    }
    if (!body || typeof body !== 'object' || Array.isArray(body)) fail(400, 'a JSON object is required');
    return body;
}

function send(res, status, data, type = 'application/json') {
    const body = type === 'application/json' ? JSON.stringify(data) : data;
    res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
    res.end(body);
}

function history(query) {
    const messages = conversation(requireIds(query)).messages;
    if (query.after !== undefined) {
        return messages.filter((m) => m.timestamp >= Number(query.after));
    }
    if (query.before !== undefined) {
        const limit = Number.parseInt(query.limit, 10) > 0 ? Number.parseInt(query.limit, 10) : 20;
        return messages.filter((m) => m.timestamp < Number(query.before)).slice(-limit);
    }
    fail(400, 'after or before is required');
}

async function upload(req, query) {
    requireIds(query);
    if (query.type !== 'image' && query.type !== 'video') fail(400, 'type must be image or video');
    const contentType = req.headers['content-type'] || 'application/octet-stream';
    const ext = { 'image/png': 'png', 'image/gif': 'gif', 'image/webp': 'webp', 'video/3gpp': '3gp',
        'video/webm': 'webm' }[contentType] || (query.type === 'video' ? 'mp4' : 'jpg');
    const key = crypto.randomBytes(12).toString('hex');
    const name = `${key}.${ext}`;
    fs.writeFileSync(path.join(uploadDir, name), await readBody(req));
    uploads.set(name, contentType);
    // The URL names the host the client reached, so the client can fetch the file the same way.
    const host = req.headers.host || `${HOST}:${server.address().port}`;
    return { url: `http://${host}/uploads/${name}`, key };
}

async function handle(req, res) {
    const url = new URL(req.url, 'http://localhost');
    const query = Object.fromEntries(url.searchParams);
    const route = `${req.method} ${url.pathname}`;
    const tail = (prefix) => decodeURIComponent(url.pathname.slice(prefix.length));

    if (route === 'POST /api/metadata') {
        const body = requireIds(await readJson(req));
        conversation(body).metadata = body;
        return send(res, 200, { ok: true });
    }
    if (route === 'GET /api/appinfo') {
        const app = apps.get(query.bundleId);
        return app ? send(res, 200, app) : send(res, 404, { error: 'unknown bundleId' });
    }
    if (route === 'GET /api/messages') return send(res, 200, history(query));
    if (route === 'POST /api/push/opened') {
        conversation(requireIds(await readJson(req))).pushOpened++;
        return send(res, 200, { ok: true });
    }
    if (route === 'POST /api/upload') return send(res, 200, await upload(req, query));
    if (req.method === 'GET' && url.pathname.startsWith('/uploads/')) {
        const name = tail('/uploads/');
        if (!uploads.has(name)) return send(res, 404, { error: 'no such upload' });
        return send(res, 200, fs.readFileSync(path.join(uploadDir, name)), uploads.get(name));
    }
    if (route === 'POST /agent/messages') {
        const { bundleId, deviceId, ...fields } = requireIds(await readJson(req));
        const message = store(conversation({ bundleId, deviceId }),
            { ...fields, fromUser: false, type: fields.type || 'text' });
        io.to(roomOf(bundleId, deviceId)).emit('message', message);
        return send(res, 200, message);
    }
    if (route === 'POST /agent/typing') {
        const { bundleId, deviceId, accountName } = requireIds(await readJson(req));
        io.to(roomOf(bundleId, deviceId)).emit('typing', { accountName, bundleId, deviceId });
        return send(res, 200, { ok: true });
    }
    if (route === 'GET /agent/messages') return send(res, 200, conversation(requireIds(query)).messages);
    if (route === 'GET /agent/devices') {
        const conv = conversation(requireIds(query));
        const room = io.sockets.adapter.rooms.get(roomOf(query.bundleId, query.deviceId));
        return send(res, 200, { metadata: conv.metadata, pushOpened: conv.pushOpened,
            typingAt: conv.typingAt, connected: room ? room.size : 0 });
    }
    if (req.method === 'PUT' && url.pathname.startsWith('/admin/apps/')) {
        apps.set(tail('/admin/apps/'), await readJson(req));
        return send(res, 200, { ok: true });
    }
    send(res, 404, { error: 'not found' });
}

const server = http.createServer((req, res) => {
    handle(req, res).catch((e) => send(res, e.status || (e instanceof URIError ? 400 : 500), { error: e.message }));
});
const io = new Server(server);

io.on('connection', (socket) => {
    socket.on('join', (data) => {
        if (hasIds(data)) socket.join(roomOf(data.bundleId, data.deviceId));
    });
    socket.on('message', (data, ack) => {
        const reply = typeof ack === 'function' ? ack : () => {};
        if (!hasIds(data)) return reply({ error: 'bundleId and deviceId are required' });
        const type = data.type || 'text';
        const fields = { message: data.message || '', fromUser: true, type };
        if (data.url) fields.url = data.url;
        if (type === 'video') fields.video = data.key;
        // The user's own message is acknowledged, not echoed back to the room.
        const message = store(conversation(data), fields);
        const answer = { timestamp: message.timestamp, id: message.id };
        reply(type === 'video' ? { ...answer, video: message.video } : answer);
    });
    socket.on('typing', (data) => {
        if (hasIds(data)) conversation(data).typingAt = Date.now();
    });
});

server.listen(PORT, HOST, () => {
    console.log(`chat server listening on http://${HOST}:${server.address().port}`);
});

for (const signal of ['SIGINT', 'SIGTERM']) {
    process.on(signal, () => {
        fs.rmSync(uploadDir, { recursive: true, force: true });
        process.exit(0);
    });
}
