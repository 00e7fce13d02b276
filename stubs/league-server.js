// Stand-in for the league server (PokeStore.API, a PHP endpoint on the league's site), which
// cannot be had here: a small working replacement written from PokeStore's calls alone.
//   GET  ?state=1                 the current week, the cap, and every player's hours this week
//   POST {action:"usage", ...}    records one device's latest seconds for a week
// Players, pins, the cap, the warning time, the free window and device offsets come from the
// settings file (league.json beside this file). Usage is kept in memory for the life of the process.
// Usage: node stubs/league-server.js [port] [settings.json]   (port 8787 by default, on 127.0.0.1)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || 8787);
const settings = JSON.parse(fs.readFileSync(process.argv[3] || path.join(__dirname, 'league.json'), 'utf8'));
const WEEK = 7 * 86400;
const usage = {}; // week id -> player -> device id -> {seconds, label, platform, tracking_ok, paused}

// The week resets on Tuesday at 00:00 UTC; its id is the date of its start.
function currentWeek(nowSec) {
  const day = new Date(nowSec * 1000);
  day.setUTCHours(0, 0, 0, 0);
  const sinceTuesday = (day.getUTCDay() + 5) % 7;
  const start = day.getTime() / 1000 - sinceTuesday * 86400;
  const free = settings.free;
  const freeStart = start + free.after_week_start_seconds;
  return {
    id: new Date(start * 1000).toISOString().slice(0, 10),
    start, end: start + WEEK,
    free: { start: freeStart, end: freeStart + free.length_seconds, free_seconds: free.free_seconds },
  };
}

function offsetOf(who, deviceId) {
  return ((settings.offsets || {})[who] || {})[deviceId] || 0;
}

function hours(weekId, who) {
  const devices = Object.entries((usage[weekId] || {})[who] || {}).map(([deviceId, d]) =>
    ({ device_id: deviceId, seconds: d.seconds, offset: offsetOf(who, deviceId) }));
  const used = devices.reduce((sum, d) => sum + Math.max(0, d.seconds - d.offset), 0);
  return { used, locked: used >= settings.cap_seconds, devices };
}

function state() {
  const week = currentWeek(Math.floor(Date.now() / 1000));
  const all = {};
  for (const who of Object.keys(settings.players)) all[who] = hours(week.id, who);
  return { ok: true, week, cap_seconds: settings.cap_seconds, warn_seconds: settings.warn_seconds, hours: all };
}

function postUsage(body) {
  if (body.action !== 'usage') return [400, { ok: false, error: 'unknown action' }];
  if (!Object.prototype.hasOwnProperty.call(settings.players, body.who)) return [403, { ok: false, error: 'unknown player' }];
  if (settings.players[body.who] !== body.pin) return [403, { ok: false, error: 'wrong pin' }];
  if (typeof body.week_id !== 'string' || typeof body.device_id !== 'string' || typeof body.seconds !== 'number') {
    return [400, { ok: false, error: 'week_id, device_id and seconds required' }];
  }
  const week = usage[body.week_id] = usage[body.week_id] || {};
  const mine = week[body.who] = week[body.who] || {};
  mine[body.device_id] = { seconds: Math.max(0, Math.floor(body.seconds)), label: body.label,
    platform: body.platform, tracking_ok: body.tracking_ok, paused: body.paused };
  console.log(`usage ${body.who} ${body.device_id} ${body.week_id} ${mine[body.device_id].seconds}`);
  const h = hours(body.week_id, body.who);
  return [200, { ok: true, week_id: body.week_id, used: h.used, locked: h.locked,
    device_offset: offsetOf(body.who, body.device_id) }];
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  let raw = '';
  req.on('data', chunk => { raw += chunk; });
  req.on('end', () => {
    let reply;
    if (url.pathname !== '/api/poke.php') reply = [404, { ok: false, error: 'not found' }];
    else if (req.method === 'GET' && url.searchParams.get('state') === '1') reply = [200, state()];
    else if (req.method === 'POST') {
      try { reply = postUsage(JSON.parse(raw)); } catch (e) { reply = [400, { ok: false, error: 'bad json' }]; }
    } else reply = [400, { ok: false, error: 'unknown request' }];
    res.writeHead(reply[0], { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(reply[1]));
  });
});
server.listen(port, '127.0.0.1', () => console.log(`league stand-in on http://127.0.0.1:${port}/api/poke.php`));
