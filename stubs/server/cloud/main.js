'use strict';
// Cloud code of the local stand-in for the app maker's servers, loaded by the real parse-server
// (index.js, option "cloud"). Only the functions the app calls.

// Parse.Object attributes without the keys that have no value.
const definidos = (campos) => Object.fromEntries(Object.entries(campos).filter(([, v]) => v !== undefined && v !== null));

// {objectId} -> that Musica (a Parse.Object, with its Salmo), which the app pins and whose
// arquivoRemoto it downloads. An unknown objectId answers an error.
Parse.Cloud.define('baixaMusica', (request) => new Parse.Query('Musica')
  .include('salmo')
  .get(request.params.objectId, { useMasterKey: true }));

// {alert, sound?, badge?, usuarios:[objectId...]}: there is no push service here, so the request
// is stored in PushRequest and answered with a string.
Parse.Cloud.define('iosPush', async (request) => {
  const { alert, sound, badge, usuarios } = request.params;
  await new Parse.Object('PushRequest', definidos({ alert, sound, badge, usuarios, usuario: request.user }))
    .save(null, { useMasterKey: true });
  return 'ok';
});

// {productIdentifier, moeda, valor, instalacao, usuario, plataforma}: the purchase notice is
// stored in NotificacaoCompra.
Parse.Cloud.define('notificaCompra', async (request) => {
  const { productIdentifier, moeda, valor, instalacao, usuario, plataforma } = request.params;
  await new Parse.Object('NotificacaoCompra', definidos({ productIdentifier, moeda, valor, instalacao, usuario, plataforma }))
    .save(null, { useMasterKey: true });
  return 'ok';
});
