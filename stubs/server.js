// Stand-in for the SelvoZo meeting server, which can't be had here: Socket.IO signaling on
// /th/socket.io and the chat media API under /th/api, over TLS, with everything kept in memory.
// Usage: node server.js <folder with key.pem and cert.pem> (listens on 127.0.0.1:443).
'use strict';
const fs = require('fs');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');

const certDir = process.argv[2] || __dirname;
const MIME = { image: ['image/jpeg', 'image/png', 'image/gif', 'image/webp'], video: ['video/mp4', 'video/webm'] };
const LIMIT = { image: 10 * 1024 * 1024, video: 50 * 1024 * 1024 };
const files = new Map(); // attachment id -> { attachment, data }
const rooms = new Map(); // meeting number -> room
const newId = () => crypto.randomBytes(8).toString('hex');

// ---------- chat media API ----------
function api(req, res) {
  const url = new URL(req.url, 'https://app.example');
  const send = (code, body, type = 'application/json') => {
    const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
    res.writeHead(code, { 'Content-Type': type, 'Content-Length': data.length });
    res.end(data);
  };
  if (!url.searchParams.get('peerId') || !url.searchParams.get('clientId')) return send(401, { error: '缺少身份信息' });
  const file = /^\/th\/api\/chat\/files\/([^/]+)$/.exec(url.pathname);
  if (req.method === 'GET' && file) {
    const f = files.get(decodeURIComponent(file[1]));
    return f ? send(200, f.data, f.attachment.mime) : send(404, { error: '附件不存在或已过期' });
  }
  if (req.method !== 'POST' || url.pathname !== '/th/api/chat/upload') return send(404, { error: '接口不存在' });
  const type = String(req.headers['x-file-type'] || '');
  const mime = String(req.headers['content-type'] || '').split(';')[0].trim().toLowerCase();
  if (!MIME[type] || !MIME[type].includes(mime)) return send(415, { error: '不支持的文件类型' });
  const chunks = [];
  let size = 0;
  req.on('data', (c) => { size += c.length; if (size <= LIMIT[type]) chunks.push(c); });
  req.on('end', () => {
    if (size === 0) return send(400, { error: '文件为空' });
    if (size > LIMIT[type]) return send(413, { error: '文件过大' });
    const attachment = { id: newId(), type, mime, size };
    files.set(attachment.id, { attachment, data: Buffer.concat(chunks) });
    send(200, attachment);
  });
}

const server = https.createServer({
  key: fs.readFileSync(certDir + '/key.pem'),
  cert: fs.readFileSync(certDir + '/cert.pem'),
}, api);

// ---------- signaling ----------
const io = new Server(server, { path: '/th/socket.io' });
io.use((socket, next) => (socket.handshake.auth && socket.handshake.auth.token ? next() : next(new Error('unauthorized'))));

const others = (room, peerId) => [...room.peers.values()].filter((p) => p.info.peerId !== peerId);
const toRoom = (room, event, payload, except) => others(room, except).forEach((p) => p.socket.emit(event, payload));

function sendWaitList(room) {
  const host = room.peers.get(room.host);
  const list = [...room.wait.entries()].map(([waitId, w]) => ({ waitId, name: w.name }));
  if (host) host.socket.emit('wait:list', { list, count: list.length, locked: room.locked });
}

function leave(peer, reason) {
  const room = rooms.get(peer.no);
  if (!room || room.peers.get(peer.info.peerId) !== peer) return;
  room.peers.delete(peer.info.peerId);
  peer.socket.data.peer = null;
  toRoom(room, 'peer:left', { peerId: peer.info.peerId, reason });
  if (room.screen === peer.info.peerId) {
    room.screen = null;
    toRoom(room, 'screen:state', { peerId: peer.info.peerId, on: false, reason });
  }
  if (room.host !== peer.info.peerId) return;
  const next = room.peers.values().next().value;
  if (!next) return rooms.delete(room.no);
  room.host = next.info.peerId;
  next.info.role = 'host';
  toRoom(room, 'host:changed', { hostPeerId: room.host });
  sendWaitList(room);
}

function cancelWait(socket) {
  const w = socket.data.wait;
  socket.data.wait = null;
  const room = w && rooms.get(w.no);
  if (room && room.wait.delete(w.waitId)) sendWaitList(room);
}

io.on('connection', (socket) => {
  const me = () => socket.data.peer;
  const roomOf = () => me() && rooms.get(me().no);
  // Runs fn(room, peer) for the host of the socket's room; anyone else gets an error ack.
  const asHost = (ack, fn) => {
    const room = roomOf();
    if (!room || room.host !== me().info.peerId) return typeof ack === 'function' && ack({ ok: false, error: '只有主持人可以操作' });
    fn(room, me());
  };

  socket.on('room:join', (req = {}, ack = () => {}) => {
    const no = String(req.no || '');
    if (!/^\d{1,12}$/.test(no)) return ack({ ok: false, error: '会议号无效', code: 'BAD_NO' });
    if (me()) leave(me(), 'rejoin');
    cancelWait(socket);
    let room = rooms.get(no);
    if (!room) rooms.set(no, room = { no, host: null, password: '', locked: false, screen: null, peers: new Map(), wait: new Map(), admits: new Set(), messages: [] });
    if (room.password && req.password !== room.password) return ack({ ok: false, error: '会议密码错误', code: 'BAD_PASSWORD' });
    const name = String(req.name || '访客');
    if (room.locked && room.host && !room.admits.delete(req.admit)) {
      const waitId = newId();
      room.wait.set(waitId, { socket, name });
      socket.data.wait = { no, waitId };
      sendWaitList(room);
      return ack({ ok: false, error: '会议已锁定，请等待主持人同意', code: 'WAITING', locked: true, waitId });
    }
    // A second join with the same clientId replaces the older session.
    const old = req.clientId && [...room.peers.values()].find((p) => p.clientId === req.clientId);
    if (old) {
      old.socket.emit('session:replaced', {});
      leave(old, 'replaced');
    }
    const info = { peerId: newId(), name, role: room.host ? 'guest' : 'host', media: req.media || {} };
    const peer = { no, info, socket, clientId: req.clientId };
    if (!room.host) room.host = info.peerId;
    const peers = others(room).map((p) => p.info);
    room.peers.set(info.peerId, peer);
    socket.data.peer = peer;
    toRoom(room, 'peer:joined', { peer: info }, info.peerId);
    ack({ ok: true, self: info, meeting: { no, hasPassword: !!room.password }, peers, messages: room.messages, locked: room.locked, waitId: '' });
  });

  socket.on('rtc:signal', (req = {}) => {
    const room = roomOf();
    const to = room && room.peers.get(req.to);
    if (to) to.socket.emit('rtc:signal', { from: me().info.peerId, data: req.data });
  });

  socket.on('media:keyframe', (req = {}) => {
    const room = roomOf();
    const to = room && room.peers.get(req.to);
    if (to) to.socket.emit('media:keyframe', { from: me().info.peerId });
  });

  socket.on('media:state', (req = {}) => {
    const room = roomOf();
    if (!room) return;
    const peerId = me().info.peerId;
    const audio = !!req.audio;
    const video = !!req.video;
    me().info.media = { audio, video, screen: !!req.screen };
    toRoom(room, 'peer:media', { peerId, audio, video }, peerId);
    if (req.screen && room.screen && room.screen !== peerId) {
      me().info.media.screen = false;
      socket.emit('screen:busy', { peerId: room.screen });
    } else if (!!req.screen !== (room.screen === peerId)) {
      room.screen = req.screen ? peerId : null;
      toRoom(room, 'screen:state', { peerId, on: !!req.screen, reason: req.screen ? '' : 'stopped' });
    }
  });

  socket.on('chat:send', (req = {}, ack = () => {}) => {
    const room = roomOf();
    if (!room) return ack({ ok: false, error: '尚未入会' });
    const message = { id: newId(), from: me().info.peerId, name: me().info.name, type: String(req.type || 'text'), content: String(req.content || ''), at: Date.now() };
    if (req.attachmentId != null) {
      const f = files.get(String(req.attachmentId));
      if (!f) return ack({ ok: false, error: '附件不存在或已过期' });
      message.attachment = f.attachment;
    } else if (!message.content.trim()) {
      return ack({ ok: false, error: '消息为空' });
    }
    room.messages.push(message);
    ack({ ok: true, message });
    toRoom(room, 'chat:new', message, message.from);
  });

  socket.on('host:lock', (req = {}, ack) => asHost(ack, (room) => {
    room.locked = !!req.locked;
    ack({ ok: true, locked: room.locked });
    toRoom(room, 'room:locked', { locked: room.locked });
    sendWaitList(room);
  }));

  socket.on('host:password', (req = {}, ack) => asHost(ack, (room) => {
    room.password = String(req.password || '');
    ack({ ok: true, hasPassword: !!room.password });
    toRoom(room, 'room:security', { hasPassword: !!room.password });
  }));

  socket.on('host:admit', (req = {}, ack) => asHost(ack, (room) => {
    const w = room.wait.get(req.waitId);
    if (!w) return ack({ ok: false, error: '等待的人已离开' });
    room.wait.delete(req.waitId);
    w.socket.data.wait = null;
    const result = { waitId: req.waitId, allow: !!req.allow };
    if (req.allow) {
      result.admit = newId();
      room.admits.add(result.admit);
    }
    ack({ ok: true });
    w.socket.emit('wait:result', result);
    sendWaitList(room);
  }));

  socket.on('host:kick', (req = {}) => asHost(null, (room, host) => {
    const target = room.peers.get(req.peerId);
    if (!target || target === host) return;
    target.socket.emit('host:kick', {});
    leave(target, 'kicked');
  }));

  socket.on('wait:cancel', () => cancelWait(socket));
  socket.on('room:leave', () => me() && leave(me(), 'leave'));
  socket.on('disconnect', () => {
    cancelWait(socket);
    if (me()) leave(me(), 'disconnect');
  });
});

server.listen(443, '127.0.0.1', () => console.log('stub meeting server ready'));
