// Stand-in for the broker's trading and market data web service, used by the tests and the launcher;
// the app reaches it through the `ncx.ws.url` setting (scheme+host of every URL replaced by it).
// Run: node stubs/ws-server.js [port]   (default 8089; 0 = the OS picks a free port)
// Data: stubs/ws-data.json; its dates are relative to the start (see its "_note"). Node's http only.
'use strict';
const http = require('http');
const crypto = require('crypto');
const path = require('path');
const fs = require('fs');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'ws-data.json'), 'utf8'));
const now = Date.now();
const today = new Date(); today.setHours(0, 0, 0, 0);
const dayStart = n => new Date(today.getFullYear(), today.getMonth(), today.getDate() - n).getTime();
const pad = n => String(n).padStart(2, '0');
const ymd = ms => { const d = new Date(ms); return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate()); };
const r2 = x => Math.round(x * 100) / 100;

// ---- state built from the data ----
const securities = data.securities.map(s => {
  const n = s.bars.length;
  return Object.assign({}, s, { bars: s.bars.map((b, i) => ({ d: dayStart(n - 1 - i), o: b[0], h: b[1], l: b[2], c: b[3], v: b[4] })) });
});
const news = data.news.map(n => Object.assign({}, n, { time: now - n.minutesAgo * 60000 })).sort((a, b) => b.time - a.time);
const brokers = data.brokers;
const clients = data.clients.map(c => Object.assign({}, c));
const accounts = data.accounts.map(a => Object.assign({}, a, { ledger: a.ledger.map((r, i) => ({ n: i + 1, d: dayStart(r[0]), text: r[1], debit: r[2], credit: r[3] })) }));
const portfolios = data.portfolios.map(p => Object.assign({}, p, { dateOpened: dayStart(p.daysOpened), holdings: p.holdings.slice() }));
const orders = data.orders.map(o => Object.assign({}, o, { orderDate: ymd(dayStart(o.daysAgo)) }));
const tokens = new Map();             // token -> client id
const devices = {};                   // userId -> [registration]
const alerts = [];
const maxId = list => list.reduce((m, x) => Math.max(m, x.id), 0);

const secById = id => securities.find(s => s.id === String(id) || s.securityID === String(id));
const secBySymbol = (sym, x) => securities.find(s => s.symbol === sym && (!x || s.exchangeCode === x));
const lastBar = s => s.bars[s.bars.length - 1];
const brokerOf = code => brokers.find(b => b.brokerId === String(code) || String(b.id) === String(code));

// ---- views ----
function securityView(s) {
  const b = lastBar(s);
  return { id: s.id, securityID: s.securityID, symbol: s.symbol, label: s.label, exchangeCode: s.exchangeCode, lastPrice: b.c,
    lastPriceDttm: b.d, currency: s.currency, isIndex: s.isIndex, sector: s.sector, status: s.status, type: s.type };
}

function overview(s) {
  const bars = s.bars, b = lastBar(s), prev = bars.length > 1 ? bars[bars.length - 2].c : b.o;
  let hi = bars[0], lo = bars[0];
  for (const x of bars) { if (x.h >= hi.h) hi = x; if (x.l <= lo.l) lo = x; }
  const last10 = bars.slice(-10);
  return { securityId: s.id, companyName: s.label, symbol: s.symbol, exchange: s.exchangeCode, sector: s.sector, index: s.isIndex,
    bestBidPrice: s.quote.bestBidPrice, bestBidQty: s.quote.bestBidQty, bestOfferPrice: s.quote.bestOfferPrice, bestOfferQty: s.quote.bestOfferQty,
    lastTradePrice: b.c, lastTradeDttm: b.d, priceChange: r2(b.c - prev), priceChangeP: r2((b.c - prev) / prev * 100),
    openPrice: b.o, highPrice: b.h, lowPrice: b.l, volumeTraded: b.v,
    avg10dayVolume: Math.round(last10.reduce((t, x) => t + x.v, 0) / last10.length), beta: s.beta || 0,
    marketCap: r2((s.issuedShares || 0) * b.c), y52WeekHigh: hi.h, y52WeekHighDate: hi.d, y52WeekLow: lo.l, y52WeekLowDate: lo.d,
    earningsPerShare: s.earningsPerShare, declaredDividend: s.declaredDividend, issuedShares: s.issuedShares };
}

function chartRows(s, f) {
  const fields = String(f || 'd,c').split(',').map(x => x.trim()).filter(x => ['d', 'o', 'h', 'l', 'c', 'v'].includes(x));
  return s.bars.map(b => fields.map(k => b[k]));
}

const clientView = (c, token) => ({ id: c.id, name: c.username, label: c.firstName + ' ' + c.lastName, firstName: c.firstName,
  lastName: c.lastName, cellPhone: c.cellPhone, emailAddress1: c.emailAddress1, username: c.username, brokerId: c.brokerId,
  authToken: token, orderRoutingSCI: c.orderRoutingSCI });

function ledgerView(a) {
  let bal = a.openingBalance || 0;
  return a.ledger.slice().sort((x, y) => x.d - y.d || x.n - y.n).map(r => {
    bal = r2(bal - r.debit + r.credit);
    return { id: a.id * 1000 + r.n, name: 'TXN-' + a.id + '-' + pad(r.n), label: r.text, description: r.text, debitAmount: r.debit,
      creditAmount: r.credit, balance: bal, currency: a.currency, transactionDate: r.d, valueDate: r.d };
  });
}
const accountView = a => { const l = ledgerView(a); return { id: a.id, name: a.name, label: a.label, currency: a.currency,
  clearedBalance: l.length ? l[l.length - 1].balance : (a.openingBalance || 0) }; };

const portfolioView = p => ({ id: p.id, code: p.code, label: p.label, accountType: p.accountType, exchange: p.exchange,
  accountNumber: p.accountNumber, clearingHouseNo: p.clearingHouseNo, dateOpened: p.dateOpened });

function holdingView(p, h) {
  const s = secById(h.securityId), b = lastBar(s), mkt = r2(h.quantity * b.c), cost = h.quantity * h.avgPrice;
  return { accountId: p.id, securityId: s.id, secID: s.id, symbol: s.symbol, exchange: s.exchangeCode, sector: s.sector,
    quantity: h.quantity, avgPrice: h.avgPrice, mktValue: mkt, gain: r2(mkt - cost), percGain: cost ? r2((mkt - cost) / cost * 100) : 0, valueDate: b.d };
}

function orderView(o) {
  const p = portfolios.find(x => x.id === o.portfolioId), c = clients.find(x => x.id === p.clientId), s = secById(o.securityId);
  const leaves = ['0', '1'].includes(o.ordStatus) ? o.orderQty - (o.filledQty || 0) : 0;
  return { id: o.id, orderID: 'ORD-' + o.id, ordStatus: o.ordStatus, instrumentType: 'EQUITY', securityID: s.securityID, exchange: s.exchangeCode,
    customerName: c.username, customerLabel: c.firstName + ' ' + c.lastName, accountNo: p.accountNumber, currency: s.currency,
    side: o.side, orderOrigin: 'MOBILE', ordType: o.ordType, timeInForce: o.timeInForce, orderQty: o.orderQty,
    filledQty: o.filledQty || 0, leavesQty: leaves, price: o.price, orderDate: o.orderDate };
}

// ---- helpers ----
const int = (v, d) => { const n = parseInt(v, 10); return isNaN(n) ? d : n; };
const inDays = (day, sd, ed) => (!sd || day >= sd) && (!ed || day <= ed);   // yyyy-MM-dd strings, inclusive
const fail = code => [200, { success: false, msgCode: code }];
const ok = code => [200, { success: true, msgCode: String(code) }];
const notFound = p => [404, { error: 'NOT_FOUND', path: p }];
const unauthorized = [401, { error: 'UNAUTHORIZED' }];
const forbidden = [403, { error: 'FORBIDDEN' }];

// ---- routes ----
function marketData(m, p, q, body) {
  let a;
  if (m === 'GET' && p === '/zte/marketdata/security/list')
    return [200, securities.filter(s => (!q.s || s.status === q.s) && (!q.t || s.type === q.t) && (!q.x || s.exchangeCode === q.x)).map(securityView)];
  if (m === 'GET' && p === '/zte/marketdata/security/index/list') return [200, securities.filter(s => s.isIndex).map(securityView)];
  if (m === 'GET' && p === '/zte/marketdata/news/list') {
    const list = news.filter(n => !q.s || n.securityId === q.s), b = int(q.b, 0);
    return [200, list.slice(b, b + int(q.c, list.length)).map(n => newsView(n))];
  }
  if (m === 'GET' && (a = p.match(/^\/zte\/marketdata\/news\/id\/([^/]+)$/))) {
    const n = news.find(x => x.id === decodeURIComponent(a[1]));
    return n ? [200, newsView(n)] : notFound(p);
  }
  if (m === 'POST' && (a = p.match(/^\/zte\/marketdata\/device\/(register|update-registration)$/))) {
    if (!body.userId) return fail('MISSING_USER_ID');
    if (a[1] === 'register') (devices[body.userId] = devices[body.userId] || []).push(body); else devices[body.userId] = [body];
    console.log('device ' + a[1] + ' ' + JSON.stringify(body));
    return ok(a[1] === 'register' ? 'DEVICE_REGISTERED' : 'REGISTRATION_UPDATED');
  }
  if (m === 'POST' && p === '/zte/marketdata/device/register-alert') {
    const s = body.securityId != null && secById(body.securityId), price = Number(body.alertPrice);
    if (!s) return fail('UNKNOWN_SECURITY');
    if (body.alertPrice == null || !(price > 0)) return fail('INVALID_ALERT_PRICE');
    alerts.push(body);
    console.log('alert ' + JSON.stringify(body));
    return ok('ALERT_REGISTERED');
  }
  if (m === 'GET' && p === '/api/marketdata/security/overview/list')
    return [200, String(q.s || '').split(',').map(id => secById(id.trim())).filter(Boolean).map(overview)];
  if (m === 'GET' && p === '/api/marketdata/security/overview/index')
    return [200, securities.filter(s => s.isIndex).slice(0, int(q.c, 100)).map(overview)];
  if (m === 'GET' && (a = p.match(/^\/api\/marketdata\/security\/overview\/id\/([^/]+)$/))) {
    const s = secById(decodeURIComponent(a[1]));
    return s ? [200, overview(s)] : notFound(p);
  }
  if (m === 'GET' && p === '/api/marketdata/security/overview-and-chart-data') {
    const s = secBySymbol(q.s, q.x) || (!q.x && secById(q.s));
    return s ? [200, Object.assign(overview(s), { chartData: chartRows(s, q.f) })] : notFound(p);
  }
  if (m === 'GET' && p === '/api/marketdata/security/chart-list-data')
    return [200, String(q.s || '').split(',').filter(Boolean).map(sym => { const s = secBySymbol(sym.trim(), q.x); return s ? chartRows(s, q.f) : []; })];
  if (m === 'GET' && p === '/api/marketdata/security/market-movers') {
    const sorts = { MOST_ACTIVE: (x, y) => y.volumeTraded - x.volumeTraded, TOP_PERCENT_GAINER: (x, y) => y.priceChangeP - x.priceChangeP,
      TOP_PERCENT_LOOSER: (x, y) => x.priceChangeP - y.priceChangeP, TOP_VALUE_GAINER: (x, y) => y.priceChange - x.priceChange,
      TOP_VALUE_LOOSER: (x, y) => x.priceChange - y.priceChange };
    const sort = sorts[q.t || 'MOST_ACTIVE'];
    if (!sort) return [400, { error: 'UNKNOWN_MOVER_TYPE', t: q.t }];
    const list = securities.filter(s => !s.isIndex && (!q.x || s.exchangeCode === q.x)).map(overview);
    return [200, list.sort((x, y) => sort(x, y) || x.symbol.localeCompare(y.symbol)).slice(0, int(q.c, 10))];
  }
  return null;
}

function newsView(n) {
  const v = { id: n.id, title: n.title, time: n.time, source: n.source, url: n.url || '', body: n.body };
  if (n.securityId) v.securityId = n.securityId;
  return v;
}

function auth(m, p, body) {
  let a;
  if (m === 'GET' && p === '/zte/auth/broker/list') return [200, brokers];
  if (m === 'GET' && (a = p.match(/^\/zte\/auth\/broker\/code\/([^/]+)$/))) {
    const b = brokers.find(x => x.brokerId === decodeURIComponent(a[1]));
    return b ? [200, b] : notFound(p);
  }
  if (m === 'POST' && p === '/zte/auth/client/login') {
    const b = brokerOf(body.brokerId);
    const c = b && b.active && clients.find(x => x.username === body.username && x.password === body.password && x.brokerId === b.brokerId);
    if (!c) return [401, { error: 'INVALID_USERNAME_OR_PASSWORD' }];
    const token = crypto.randomBytes(16).toString('hex');
    tokens.set(token, c.id);
    return [200, clientView(c, token)];
  }
  if (m === 'POST' && p === '/zte/auth/client/recover-password') {
    const b = brokerOf(body.brokerId);
    const c = b && clients.find(x => x.username === body.username && x.brokerId === b.brokerId);
    return c ? ok('PASSWORD_RESET_SENT') : fail('USER_NOT_FOUND');
  }
  if (m === 'POST' && p === '/zte/auth/client/create') {
    const b = brokerOf(body.brokerId);
    if (!b || !b.active) return fail('UNKNOWN_BROKER');
    for (const k of ['firstName', 'lastName', 'username', 'password']) if (!String(body[k] || '').trim()) return fail('MISSING_' + k.toUpperCase());
    if (clients.some(x => x.username === body.username)) return fail('USERNAME_ALREADY_EXISTS');
    const id = maxId(clients) + 1;
    clients.push({ id, username: body.username, password: body.password, brokerId: b.brokerId, firstName: body.firstName, lastName: body.lastName,
      cellPhone: body.cellPhone || '', emailAddress1: body.emailAddress1 || '', orderRoutingSCI: 'SCI-' + body.username.toUpperCase() });
    const label = body.firstName + ' ' + body.lastName, acc = maxId(accounts) + 1, pid = maxId(portfolios) + 1;
    accounts.push({ id: acc, clientId: id, name: 'ACC-' + acc, label: label + ' - Cash', currency: 'NGN', openingBalance: 0, ledger: [] });
    portfolios.push({ id: pid, clientId: id, code: 'P-' + pid, label: label + ' Equities', accountType: 'CASH', exchange: 'ZTE',
      accountNumber: b.brokerId + '-' + String(id).padStart(4, '0') + '-01', clearingHouseNo: 'CHN-' + id, dateOpened: dayStart(0), holdings: [] });
    console.log('client create ' + JSON.stringify(clientView(clients[clients.length - 1], undefined)));
    return ok(id);
  }
  return null;
}

// order routing (/ws/orderrouting, /trading/orderrouting) and finance: the caller is the client of the token
function trading(m, p, q, body, client) {
  let a;
  const mine = portfolios.filter(x => x.clientId === client.id);
  if (m === 'GET' && (a = p.match(/^\/finance\/account\/list\/client\/id\/(\d+)$/)))
    return +a[1] === client.id ? [200, { result: accounts.filter(x => x.clientId === client.id).map(accountView) }] : forbidden;
  if (m === 'GET' && p === '/finance/filedger/list/account/id') {
    const acc = accounts.find(x => x.id === int(q.a, -1));
    if (!acc) return notFound(p);
    if (acc.clientId !== client.id) return forbidden;
    const rows = ledgerView(acc).filter(r => inDays(ymd(r.transactionDate), q.sd, q.ed)), b = int(q.b, 0);
    return [200, { result: rows.slice(b, Math.max(b, int(q.c, rows.length))) }];
  }
  const or = p.replace(/^\/(ws|trading)\/orderrouting(?=\/)/, '/or');
  if (m === 'GET' && (a = or.match(/^\/or\/portfolio\/list\/broker\/id\/(\d+)$/))) {
    const b = brokerOf(client.brokerId);
    return [200, b && b.id === +a[1] ? mine.map(portfolioView) : []];
  }
  if (m === 'GET' && (a = or.match(/^\/or\/portfolio\/positions\/id\/(\d+)$/))) {
    const pf = mine.find(x => x.id === +a[1]);
    return pf ? [200, pf.holdings.map(h => holdingView(pf, h))] : notFound(p);
  }
  if (m === 'GET' && or === '/or/order/tif/list') return [200, { result: data.orderTerms }];
  if (m === 'GET' && (a = or.match(/^\/or\/portfolio\/orders\/id\/(\d+)$/))) {
    const pf = mine.find(x => x.id === +a[1]);
    if (!pf) return notFound(p);
    const st = q.ordStatus || 'Z', b = int(q.begin, 0);
    const list = orders.filter(o => o.portfolioId === pf.id && (st === 'Z' || o.ordStatus === st) && inDays(o.orderDate, q.startDate, q.endDate))
      .sort((x, y) => y.orderDate.localeCompare(x.orderDate) || y.id - x.id);
    return [200, list.slice(b, b + int(q.resultSize, list.length)).map(orderView)];
  }
  if (m === 'POST' && or === '/or/order/submit') {
    const pf = mine.find(x => x.accountNumber === body.account);
    if (!pf) return fail('UNKNOWN_ACCOUNT');
    const s = body.securityID != null && secById(body.securityID);
    if (!s) return fail('UNKNOWN_SECURITY');
    if (s.isIndex) return fail('INDEX_NOT_TRADABLE');
    const qty = Number(body.orderQty);
    if (!(qty > 0)) return fail('INVALID_ORDER_QTY');
    const o = { id: maxId(orders) + 1, portfolioId: pf.id, securityId: s.id, ordStatus: '0', side: String(body.side || '1'),
      ordType: String(body.ordType || '2'), timeInForce: String(body.timeInForce || '0'), orderQty: qty, filledQty: 0,
      price: body.price == null ? 0 : Number(body.price), orderDate: ymd(dayStart(0)) };
    orders.push(o);
    console.log('order submit ' + JSON.stringify(orderView(o)));
    return ok(o.id);
  }
  if (m === 'GET' && (a = or.match(/^\/or\/order\/cancel\/id\/(\d+)$/))) {
    const o = orders.find(x => x.id === +a[1] && mine.some(pf => pf.id === x.portfolioId));
    if (!o) return fail('ORDER_NOT_FOUND');
    if (!['0', '1'].includes(o.ordStatus)) return fail('ORDER_NOT_CANCELABLE');
    o.ordStatus = '4';
    return ok('ORDER_CANCELED');
  }
  return null;
}

function route(m, p, q, body, headers) {
  if (/^\/((ws|trading)\/orderrouting|finance)(\/|$)/.test(p)) {
    const id = tokens.get(headers['x-auth-token']);
    const client = id != null && clients.find(c => c.id === id);
    if (!client) return unauthorized;
    return trading(m, p, q, body, client) || notFound(p);
  }
  return marketData(m, p, q, body) || auth(m, p, body) || notFound(p);
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', d => { raw += d; });
  req.on('end', () => {
    const u = new URL(req.url.replace(/^[a-z]+:\/\/[^/]*/i, '').replace(/\/{2,}/g, '/'), 'http://stub');
    let p = u.pathname.replace(/\/{2,}/g, '/');
    if (p.length > 1) p = p.replace(/\/$/, '');
    const q = Object.fromEntries(u.searchParams);
    let out;
    try {
      let body = {};
      if (raw.trim()) body = JSON.parse(raw);
      out = route(req.method, p, q, body || {}, req.headers);
    } catch (e) {
      out = e instanceof SyntaxError ? [400, { error: 'BAD_JSON' }] : [500, { error: String(e && e.message) }];
    }
    const text = JSON.stringify(out[1]);
    res.writeHead(out[0], { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
    res.end(text);
    console.log(req.method + ' ' + p + u.search + ' ' + out[0]);
  });
});

const port = process.argv[2] === undefined ? 8089 : int(process.argv[2], 8089);
server.listen(port, '127.0.0.1', () => console.log('ws-server listening on http://127.0.0.1:' + server.address().port));
