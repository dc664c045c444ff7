'use strict';
// Replacement of the app maker's own REST API (part of the local stand-in for the app maker's
// servers), mounted at /api by index.js. It answers the base queries of the app's apiDAL/ from the
// same Parse data, read with the master key through the Parse SDK of this process (global Parse,
// set by parse-server). Lists as {"results":[...]}, the liturgy as {"result":{...}}, errors as
// {"code":n,"error":"..."}. Dates are ISO strings; keys without a value (null, [] or {}) are left out.
const express = require('express');
const { liturgiaDoDia } = require('./liturgia');

const router = express.Router();
const MASTER = { useMasterKey: true };
const UM_DIA = 24 * 60 * 60 * 1000;

// Path (lowercase) -> Parse class and the filter that the app's fallback query applies.
const ROTAS = {
  musica: { classe: 'Musica' },
  oracao: { classe: 'Oracao', filtro: (q) => q.equalTo('mostrar', true) },
  etiqueta: { classe: 'Etiqueta' },
  mensagem: { classe: 'Mensagem' },
  confightml: { classe: 'ConfigHtml' },
  product: {
    classe: '_Product',
    filtro: (q) => q.equalTo('excluido2', false),
    ordem: (q) => q.ascending('categoria').addAscending('order'),
  },
  notificationchannels: { classe: 'NotificationChannel' },
};

class ErroDaApi extends Error {
  constructor(code, message) { super(message); this.code = code; }
}

// "yyyy-MM-dd" -> that day at UTC midnight.
function dia(texto, nome) {
  const m = /^(\d{4})-(\d{2})-(\d{2})$/.exec(texto || '');
  if (!m) throw new ErroDaApi(107, `Parâmetro ${nome} inválido: use yyyy-MM-dd.`);
  return new Date(Date.UTC(Number(m[1]), Number(m[2]) - 1, Number(m[3])));
}

function json(objeto) {
  const saida = {};
  for (const [chave, valor] of Object.entries(objeto.toJSON())) {
    if (valor === null || valor === undefined) continue;
    if (Array.isArray(valor) && valor.length === 0) continue;
    if (typeof valor === 'object' && !Array.isArray(valor) && Object.keys(valor).length === 0) continue;
    saida[chave] = valor.__type === 'Date' ? valor.iso : valor;
  }
  const salmo = objeto.get('salmo');
  if (objeto.className === 'Musica' && salmo) saida.salmoId = salmo.id;
  return saida;
}

const responde = (fn) => async (req, res) => {
  try {
    res.json(await fn(req));
  } catch (e) {
    res.status(e instanceof ErroDaApi ? (e.code === 404 ? 404 : 400) : 500).json({ code: e.code || 1, error: e.message });
  }
};

router.get('/liturgia', responde(async (req) => {
  const data = dia(req.query.date, 'date');
  let liturgia = await new Parse.Query('Liturgia').equalTo('data', data).ascending('createdAt').first(MASTER);
  if (!liturgia) {
    // No row for that day yet: make one from the template and keep it.
    liturgia = await new Parse.Object('Liturgia', liturgiaDoDia(data)).save(null, MASTER);
  }
  return { result: json(liturgia) };
}));

router.get('/:rota', responde(async (req) => {
  const rota = ROTAS[req.params.rota.toLowerCase()];
  if (!rota) throw new ErroDaApi(404, `Rota não encontrada: ${req.params.rota}`);
  const q = new Parse.Query(rota.classe);
  if (req.query.updatedAt !== undefined) {
    // Updated on or after that day, with one day of slack for the device's time zone.
    q.greaterThanOrEqualTo('updatedAt', new Date(dia(req.query.updatedAt, 'updatedAt').getTime() - UM_DIA));
  }
  if (rota.filtro) rota.filtro(q);
  if (req.query.order) {
    q[req.query['order-type'] === 'desc' ? 'descending' : 'ascending'](req.query.order);
  } else if (rota.ordem) {
    rota.ordem(q);
  } else {
    q.ascending('createdAt');
  }
  q.limit(req.query.limit ? Number(req.query.limit) : 10000);
  const objetos = await q.find(MASTER);
  return { results: objetos.map(json) };
}));

router.use((req, res) => res.status(404).json({ code: 404, error: 'Rota não encontrada.' }));

module.exports = router;
