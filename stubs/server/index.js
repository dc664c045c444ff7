'use strict';
// Local stand-in for the app maker's servers, on 127.0.0.1 only: the real parse-server 9.10.0
// (PostgreSQL, set up by pg-setup.sh) mounted at /parse, and on the same express app the
// replacement of the app's own REST API (api.js, under /api) and the small files (audio, one
// image) that the seed names (/files/<name>). Started by start.sh, stopped by stop.sh.
const path = require('path');
// parse-server's default logger writes ./logs/ as soon as it is required; 'null' = console only.
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || 'null';
const express = require('express');
const { ParseServer } = require('parse-server');
const api = require('./api');
const { ARQUIVOS } = require('./seed');

const env = (name, def) => (process.env[name] === undefined ? def : process.env[name]);
const HOST = '127.0.0.1';
const PORT = Number(env('PORT', '1337'));
const SERVER_URL = `http://127.0.0.1:${PORT}/parse`;

const parseConfig = {
  appId: env('APP_ID', 'pocketterco'),
  masterKey: env('MASTER_KEY', 'pocketterco-master-key'),
  clientKey: env('CLIENT_KEY', 'pocketterco-client-key'),   // header X-Parse-Client-Key (Android SDK)
  databaseURI: env('DATABASE_URI', `postgres://parse:parse@127.0.0.1:${env('PGPORT', '54320')}/parse`),
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  serverURL: SERVER_URL,
  publicServerURL: SERVER_URL,
  // Password reset (PasswordResetActivity) needs appName, publicServerURL and an email adapter.
  appName: env('APP_NAME', 'Terço (servidor local)'),
  emailAdapter: require('./mail-adapter'),
  // The seed creates every class schema up front.
  allowClientClassCreation: false,
  // Users readable by all (email stays protected): Intencao queries include(usuario), and the
  // app reads that pointer of other users' rows (TercoActivity); a private user would drop it.
  enforcePrivateUsers: false,
  logLevel: env('PARSE_LOG_LEVEL', 'warn'),
  // Options set explicitly only to silence parse-server 9's startup DeprecationWarnings
  // (announced default changes). Values = announced new defaults, except where noted.
  enableProductPurchaseLegacyApi: false,
  readOnlyMasterKeyIps: ['127.0.0.1', '::1'],
  pages: { encodePageParamHeaders: true },
  fileUpload: { allowedFileUrlDomains: [] },
  requestComplexity: {
    includeDepth: 10, includeCount: 100, subqueryDepth: 10, queryDepth: 10,
    graphQLDepth: 20, graphQLFields: 200, batchRequestLimit: 100,
  },
  protectedFieldsOwnerExempt: true,        // current behaviour: a user sees all own fields
  protectedFieldsTriggerExempt: true,
  protectedFieldsSaveResponseExempt: true, // current behaviour
  installation: { duplicateDeviceTokenActionEnforceAuth: false }, // current behaviour
  allowAggregationForReadOnlyMasterKey: false,
};

// A short valid MP3: MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) of silence, ~2 s.
function mp3Silencioso(quadros) {
  const quadro = Buffer.alloc(417);                 // 144 * 128000 / 44100 bytes, no padding
  quadro.set([0xff, 0xfb, 0x90, 0xc4]);             // header; zero side info = silence
  return Buffer.concat(Array(quadros).fill(quadro));
}

async function main() {
  const app = express();

  const audio = mp3Silencioso(77);
  const png = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==', 'base64');
  app.get('/files/:nome', (req, res) => {
    const nome = req.params.nome;
    if (!ARQUIVOS.includes(nome)) return res.status(404).json({ code: 404, error: 'Arquivo não encontrado.' });
    if (nome.endsWith('.png')) return res.type('image/png').send(png);
    res.type('audio/mpeg').send(audio);
  });

  const parse = new ParseServer(parseConfig);
  await parse.start();                 // connects to Postgres, loads cloud/main.js, sets global.Parse
  app.use('/api', api);
  app.use('/parse', parse.app);

  const server = app.listen(PORT, HOST, () => {
    console.log(`server ready on http://${HOST}:${PORT} (/parse, /api, /files) pid ${process.pid}`);
  });

  // Clean stop on SIGTERM/SIGINT: parse.handleShutdown() closes `parse.server` (set it to ours;
  // only startApp() sets it), the Postgres pool and caches. The timer is a fallback.
  parse.server = server;
  const stop = (sig) => {
    console.log(`${sig}: shutting down`);
    setTimeout(() => process.exit(1), 5000).unref();
    parse.handleShutdown().then(() => process.exit(0), (e) => { console.error(e); process.exit(1); });
  };
  process.once('SIGTERM', stop);
  process.once('SIGINT', stop);
}

main().catch((err) => {
  console.error('startup failed:', err);
  process.exit(1);
});
