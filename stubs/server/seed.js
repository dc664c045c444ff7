'use strict';
// Seed data of the local stand-in for the app maker's servers: made-up, realistic rows in
// Portuguese for every class the app reads, written through the real parse-server's REST API with
// the master key. start.sh runs `node seed.js` once the server answers; it does nothing when the
// database is already seeded (the config key QtdeIntencoes is set last). index.js reads ARQUIVOS,
// the file names of the /files/ URLs named here, to serve a small audio file at each.
const { liturgiaDoDia } = require('./liturgia');

const PORT = Number(process.env.PORT || 1337);
const BASE = `http://127.0.0.1:${PORT}/parse`;
const HEADERS = {
  'X-Parse-Application-Id': process.env.APP_ID || 'pocketterco',
  'X-Parse-Master-Key': process.env.MASTER_KEY || 'pocketterco-master-key',
  'Content-Type': 'application/json',
};
const arquivo = (nome) => `http://127.0.0.1:1337/files/${nome}`;
const UM_DIA = 24 * 60 * 60 * 1000;

// ---------------------------------------------------------------- schemas (created up front)

const S = 'String', N = 'Number', B = 'Boolean', D = 'Date', A = 'Array', O = 'Object';
const P = (targetClass) => ({ type: 'Pointer', targetClass });
const SO_LEITURA = { find: { '*': true }, get: { '*': true }, count: { '*': true }, create: {}, update: {}, delete: {}, addField: {} };
const PUBLICO = { find: { '*': true }, get: { '*': true }, count: { '*': true }, create: { '*': true }, update: { '*': true }, delete: { '*': true }, addField: { '*': true } };
const SO_MASTER = { find: {}, get: {}, count: {}, create: {}, update: {}, delete: {}, addField: {} };

const SCHEMAS = {
  Etiqueta: [SO_LEITURA, { nome: S, ordem: N, escopo: N, excluido: B }],
  Oracao: [SO_LEITURA, { nome: S, texto: S, textoHtml: S, categoria: S, arquivoRemoto: S, mostrar: B, excluido: B, slug: S }],
  Musica: [SO_LEITURA, {
    titulo: S, CD: S, autor: S, letra: S, linkYoutube: S, linkPlaybackYoutube: S, linkCifra: S,
    arquivoRemoto: S, arquivoRemotoPbk: S, salmo: P('Salmo'), ordem: N, compartilhar: B, tocaEmTerco: B, excluido: B,
  }],
  Salmo: [SO_LEITURA, {
    titulo: S, refrao: S, letra: S, tempo: S, ano: S, melodia: S, interpretacao: S, fichaTecnica: S,
    proximaData: D, musica: P('Musica'),
  }],
  _Product: [SO_LEITURA, { categoria: S, versao: N, permiteConvite: B, excluido2: B }],
  Terco: [SO_LEITURA, {
    nome: S, categoria: S, tipo: S, dias: S, audioTerco: S, produto: P('_Product'), product: P('_Product'),
    musica: P('Musica'), totalDeContas: N, ordem: N, ordemCategoria: N, etiquetas: A, excluido: B,
  }],
  ContaDoTerco: [SO_LEITURA, {
    terco: P('Terco'), oracao: P('Oracao'), titulo: S, texto: S, textoHtml: S, repeticao: N, total: N,
    misterio: N, totalDeMisterios: N, ordem: N, arquivoRemoto: S, vibrar: B, excluido: B,
  }],
  Mensagem: [SO_LEITURA, {
    titulo: S, texto: S, urlImagem: S, mostrarEm: D, expirarEm: D, excluido: B, usaIntencoes: B,
    acao: O, plataforma: A, appMajorVersion: A, usuario: A, instalacao: A,
  }],
  ConfigHtml: [SO_LEITURA, {
    versao: N, padrao: S, terco: S, outro: S, oracao: S, novena: S, liturgia: S, musica: S, livro: S, css: S, js: S,
  }],
  Liturgia: [SO_LEITURA, {
    data: D, titulo: S, cor: S, antifonaDeEntrada: S, oracaoDoDia: S, leitura1Original: S, salmo: S, leitura2: S,
    antifonaDoEvangelho: S, evangelhoOriginal: S, gloria: B, credo: B, tituloHomilia: S, textoHomilia: S,
    santoDoDiaOriginal: S, memoriaFacultativa: S,
  }],
  NotificationChannel: [SO_LEITURA, { channelId: S, nome: S, descricao: S, excluido: B }],
  Intencao: [PUBLICO, {
    usuario: P('_User'), texto: S, estado: S, tipoIntercessao: S, excluido: B, atendida: B,
    intercessores: A, denuncia: P('_User'),
  }],
  _User: [null, { name: S, nome: S, additional: S, produtos: A, bloqueado: B }],
  _Installation: [null, { produtos: A }],
  PushRequest: [SO_MASTER, { alert: S, sound: S, badge: S, usuarios: A, usuario: P('_User') }],
  NotificacaoCompra: [SO_MASTER, { productIdentifier: S, moeda: S, valor: S, instalacao: S, usuario: S, plataforma: S }],
};

// ---------------------------------------------------------------- data

const ORACOES = {
  sinal: {
    nome: 'Sinal da Cruz', categoria: 'Orações do Terço', slug: 'sinal-da-cruz', arquivo: 'sinal-da-cruz.mp3',
    texto: 'Pelo sinal da Santa Cruz, livrai-nos, Deus, Nosso Senhor, dos nossos inimigos. '
      + 'Em nome do Pai, do Filho e do Espírito Santo. Amém.',
  },
  creio: {
    nome: 'Creio', categoria: 'Orações do Terço', slug: 'creio', arquivo: 'creio.mp3',
    texto: 'Creio em Deus Pai todo-poderoso, criador do céu e da terra; e em Jesus Cristo, seu único '
      + 'Filho, nosso Senhor, que foi concebido pelo poder do Espírito Santo; nasceu da Virgem Maria; '
      + 'padeceu sob Pôncio Pilatos, foi crucificado, morto e sepultado; desceu à mansão dos mortos; '
      + 'ressuscitou ao terceiro dia; subiu aos céus, está sentado à direita de Deus Pai '
      + 'todo-poderoso, donde há de vir a julgar os vivos e os mortos. Creio no Espírito Santo, na '
      + 'santa Igreja católica, na comunhão dos santos, na remissão dos pecados, na ressurreição da '
      + 'carne, na vida eterna. Amém.',
  },
  paiNosso: {
    nome: 'Pai Nosso', categoria: 'Orações do Terço', slug: 'pai-nosso', arquivo: 'pai-nosso.mp3',
    texto: 'Pai Nosso que estais nos céus, santificado seja o vosso nome; venha a nós o vosso reino; '
      + 'seja feita a vossa vontade, assim na terra como no céu. O pão nosso de cada dia nos dai hoje; '
      + 'perdoai-nos as nossas ofensas, assim como nós perdoamos a quem nos tem ofendido; e não nos '
      + 'deixeis cair em tentação, mas livrai-nos do mal. Amém.',
  },
  aveMaria: {
    nome: '*Ave Maria', categoria: 'Marianas', slug: 'ave-maria', arquivo: 'ave-maria.mp3',
    texto: 'Ave Maria, cheia de graça, o Senhor é convosco; bendita sois vós entre as mulheres e '
      + 'bendito é o fruto do vosso ventre, Jesus. Santa Maria, Mãe de Deus, rogai por nós pecadores, '
      + 'agora e na hora de nossa morte. Amém.',
  },
  gloria: {
    nome: 'Glória ao Pai', categoria: 'Orações do Terço', slug: 'gloria-ao-pai', arquivo: 'gloria.mp3',
    texto: 'Glória ao Pai, ao Filho e ao Espírito Santo. Como era no princípio, agora e sempre. Amém.',
  },
  salveRainha: {
    nome: '*Salve Rainha', categoria: 'Marianas', slug: 'salve-rainha', arquivo: 'salve-rainha.mp3',
    texto: 'Salve, Rainha, Mãe de misericórdia, vida, doçura e esperança nossa, salve! A vós bradamos, '
      + 'os degredados filhos de Eva; a vós suspiramos, gemendo e chorando neste vale de lágrimas. '
      + 'Eia, pois, advogada nossa, esses vossos olhos misericordiosos a nós volvei; e depois deste '
      + 'desterro mostrai-nos Jesus, bendito fruto do vosso ventre, ó clemente, ó piedosa, ó doce '
      + 'sempre Virgem Maria. Amém.',
  },
  eternoPai: {
    nome: 'Eterno Pai', categoria: 'Misericórdia', slug: 'eterno-pai', arquivo: 'eterno-pai.mp3', mostrar: false,
    texto: 'Eterno Pai, eu vos ofereço o Corpo e Sangue, Alma e Divindade de vosso diletíssimo Filho, '
      + 'Nosso Senhor Jesus Cristo, em expiação dos nossos pecados e dos do mundo inteiro.',
  },
  ordinario: {
    nome: 'Ordinário da Missa', categoria: 'Missa', slug: 'ordinario-da-missa',
    texto: 'Ritos iniciais\nEm nome do Pai e do Filho e do Espírito Santo. Amém.\n'
      + 'A graça de nosso Senhor Jesus Cristo, o amor do Pai e a comunhão do Espírito Santo estejam '
      + 'convosco. Bendito seja Deus que nos reuniu no amor de Cristo.\n'
      + 'Ato penitencial\nConfesso a Deus todo-poderoso e a vós, irmãos e irmãs, que pequei muitas '
      + 'vezes por pensamentos e palavras, atos e omissões.',
  },
  eucaristica2: {
    nome: 'Oração Eucarística II', categoria: 'Missa', slug: 'oracao-eucaristica-ii',
    texto: 'Na verdade, ó Pai, vós sois santo e fonte de toda santidade. Santificai, pois, estas '
      + 'oferendas, derramando sobre elas o vosso Espírito, a fim de que se tornem para nós o Corpo e '
      + 'o Sangue de Jesus Cristo, vosso Filho e Senhor nosso.',
  },
};

// Beads: {oracao} takes the prayer's name, text and audio; {titulo, texto, arquivo} stands alone.
const vezes = (n, conta) => Array.from({ length: n }, (_, i) => ({ ...conta, repeticao: i + 1, total: n }));
const dolorosaPaixao = {
  titulo: 'Pela sua dolorosa paixão', arquivo: 'dolorosa-paixao.mp3',
  texto: 'Pela sua dolorosa paixão, tende misericórdia de nós e do mundo inteiro.',
};
const deusSanto = {
  titulo: 'Deus Santo', arquivo: 'deus-santo.mp3',
  texto: 'Deus Santo, Deus Forte, Deus Imortal, tende piedade de nós e do mundo inteiro.',
};
const diasDaNovena = Array.from({ length: 9 }, (_, i) => ({
  titulo: `Oração do ${i + 1}º dia`, misterio: i + 1, vibrar: true, arquivo: `novena-aparecida-dia-${i + 1}.mp3`,
  texto: `${i + 1}º dia. Ó Senhora Aparecida, Mãe do povo brasileiro, acolhei hoje o nosso pedido e `
    + 'apresentai-o ao vosso Filho Jesus.',
  textoHtml: `<p><b>${i + 1}º dia</b></p><p>Ó Senhora Aparecida, Mãe do povo brasileiro, acolhei hoje `
    + 'o nosso pedido e apresentai-o ao vosso Filho Jesus.</p>',
}));

// produto/product name a _Product by productIdentifier; musica a Musica by titulo.
const TERCOS = [
  {
    nome: 'Terço Mariano', categoria: 'Terços', ordemCategoria: 1, ordem: 1, tipo: 'terco', dias: 'Todos os dias',
    audioTerco: 'FREE', etiquetas: ['Marianas'], musica: 'Salmo 22 - O Senhor é o meu pastor', totalDeMisterios: 1,
    contas: [
      { oracao: 'sinal' }, { oracao: 'creio' }, { oracao: 'paiNosso' }, ...vezes(3, { oracao: 'aveMaria' }), { oracao: 'gloria' },
      {
        titulo: '1º Mistério Gozoso', misterio: 1, vibrar: true, arquivo: 'misterio-anunciacao.mp3',
        texto: 'A anunciação do Anjo Gabriel a Nossa Senhora. Peçamos a humildade.',
      },
      { oracao: 'paiNosso', misterio: 1 }, ...vezes(10, { oracao: 'aveMaria', misterio: 1 }), { oracao: 'gloria', misterio: 1 },
      { oracao: 'salveRainha' },
    ],
  },
  {
    nome: 'Terço da Misericórdia', categoria: 'Terços', ordemCategoria: 1, ordem: 2, tipo: 'terco', dias: 'Às 15 horas',
    audioTerco: 'DEMO', etiquetas: ['Misericórdia'], totalDeMisterios: 1,
    contas: [
      { oracao: 'sinal' }, { oracao: 'paiNosso' }, { oracao: 'aveMaria' }, { oracao: 'creio' },
      { oracao: 'eternoPai', misterio: 1, vibrar: true }, ...vezes(10, { ...dolorosaPaixao, misterio: 1 }),
      ...vezes(3, deusSanto),
    ],
  },
  {
    nome: 'Novena de Nossa Senhora Aparecida', categoria: 'Novenas', ordemCategoria: 2, ordem: 1, tipo: 'novena',
    dias: '9 dias', audioTerco: 'pacote.audio1', produto: 'pacote.audio1', etiquetas: ['Novenas', 'Marianas'],
    totalDeMisterios: 9,
    contas: [{ oracao: 'sinal' }, ...diasDaNovena, { oracao: 'salveRainha' }],
  },
  {
    nome: 'Oração da Manhã', categoria: 'Orações', ordemCategoria: 3, ordem: 1, tipo: 'outro', dias: 'Todas as manhãs',
    audioTerco: 'USER', etiquetas: ['Diárias'], totalDeMisterios: 3,
    contas: [
      {
        titulo: 'Oferecimento do dia', misterio: 1, arquivo: 'oferecimento-do-dia.mp3',
        texto: 'Senhor, eu vos ofereço este dia: meus trabalhos, alegrias e cansaços. Guardai-me no vosso amor.',
      },
      { oracao: 'paiNosso', misterio: 2 },
      { oracao: 'gloria', misterio: 3 },
    ],
  },
  {
    nome: 'Terço das Intenções Pessoais', categoria: 'Terços', ordemCategoria: 1, ordem: 3, tipo: 'terco',
    dias: 'Quando quiser', audioTerco: '', product: 'pacote.pessoal', etiquetas: [], totalDeMisterios: 1,
    contas: [
      { oracao: 'sinal' }, { oracao: 'paiNosso', misterio: 1 }, ...vezes(3, { oracao: 'aveMaria', misterio: 1 }),
      { oracao: 'gloria', misterio: 1 },
    ],
  },
];

const ALBUM_SALMOS = ' Salmos Pocket Terço';   // model.MusicaFactory.kALBUM_SALMOS, leading space included
const MUSICAS = [
  {
    titulo: 'Salmo 22 - O Senhor é o meu pastor', CD: ALBUM_SALMOS, autor: 'Ministério de Música São José',
    letra: 'O Senhor é o pastor que me conduz;<br>não me falta coisa alguma.<br><br>'
      + 'Pelos prados e campinas verdejantes<br>ele me leva a descansar.',
    arquivoRemoto: arquivo('salmo-22.mp3'), arquivoRemotoPbk: arquivo('salmo-22-playback.mp3'),
    ordem: 1, compartilhar: true, tocaEmTerco: true,
  },
  {
    titulo: 'Salmo 121 - Que alegria quando me disseram', CD: ALBUM_SALMOS, autor: 'Ministério de Música São José',
    letra: 'Que alegria, quando ouvi que me disseram:<br>"Vamos à casa do Senhor!"',
    arquivoRemoto: arquivo('salmo-121.mp3'), ordem: 2, compartilhar: false, tocaEmTerco: false,
  },
  {
    titulo: 'Hino a Maria', CD: 'Outros', autor: 'Coral Nossa Senhora das Graças',
    letra: 'Mãe do céu, caminha ao nosso lado,<br>ensina-nos a dizer sim.',
    arquivoRemoto: arquivo('hino-a-maria.mp3'), ordem: 1, compartilhar: true, tocaEmTerco: false,
  },
  {
    titulo: 'Canto de Entrada', CD: 'Outros', autor: 'Coral Nossa Senhora das Graças',
    letra: 'Reunidos em teu nome, Senhor,<br>viemos celebrar a vida.',
    arquivoRemoto: arquivo('canto-de-entrada.mp3'), ordem: 2, compartilhar: true, tocaEmTerco: false,
  },
  {
    titulo: 'Canto Antigo (retirado)', CD: 'Outros', autor: 'Coral Nossa Senhora das Graças',
    letra: 'Versão antiga, retirada do catálogo.', arquivoRemoto: arquivo('canto-antigo.mp3'),
    ordem: 3, compartilhar: false, tocaEmTerco: false, excluido: true,
  },
];

const ICONE = { __type: 'File', name: 'icon.png' };
const PRODUTOS = [
  {
    productIdentifier: 'pacote.audio1', title: 'Pacote Áudio', subtitle: 'Libera os áudios das novenas',
    order: 1, categoria: 'Áudio', versao: 1, permiteConvite: false, excluido2: false, icon: ICONE,
  },
  {
    productIdentifier: 'pacote.pessoal', title: 'Oração pessoal ❤️', subtitle: 'Terço das intenções pessoais',
    order: 2, categoria: 'Pessoal', versao: 1, permiteConvite: true, excluido2: false, icon: ICONE,
  },
];

const ETIQUETAS = [
  { nome: 'Marianas', ordem: 1, escopo: 0, excluido: false },
  { nome: 'Novenas', ordem: 2, escopo: 0, excluido: false },
  { nome: 'Misericórdia', ordem: 3, escopo: 0, excluido: false },
  { nome: 'Diárias', ordem: 4, escopo: 0, excluido: false },
];

const CANAIS = [
  { channelId: 'liturgia', nome: 'Liturgia diária', descricao: 'Aviso quando a liturgia do dia estiver disponível', excluido: false },
  { channelId: 'intencoes', nome: 'Intenções', descricao: 'Quando alguém rezar pela sua intenção', excluido: false },
  { channelId: 'novidades', nome: 'Novidades', descricao: 'Novos terços, novenas e músicas', excluido: false },
];

const PAGINA = (classe) => '<!doctype html>\n<html lang="pt-br">\n<head>\n<meta charset="utf-8">\n'
  + '<meta name="viewport" content="width=device-width, initial-scale=1">\n<title>[TITULO]</title>\n'
  + '<link href="[CSS]" rel="stylesheet">\n'
  + '<style>html, body { background-color: [BACKGROUND_COLOR]; color: [TEXT_COLOR]; }</style>\n'
  + `</head>\n<body class="${classe}">\n[CONTEUDO]\n<script src="[JS]"></script>\n</body>\n</html>\n`;
// The liturgy page's way to the products screen, above and below the readings.
const AJUDE = '<div class="bloco-link"><a href="#" onclick="window.JSInterface.abreProdutos(); return false;" '
  + 'style="color: #A0A0A0;">Ajude o Pocket Terço</a></div>\n';
const CONFIG_HTML = {
  versao: 1,
  padrao: PAGINA('padrao'),
  terco: PAGINA('terco'),
  oracao: PAGINA('oracao'),
  musica: PAGINA('musica'),
  liturgia: '<!doctype html>\n<html lang="pt-br">\n<head>\n<meta charset="utf-8">\n'
    + '<meta name="viewport" content="width=device-width, initial-scale=1">\n<title>[TITULO]</title>\n'
    + '<link href="[CSS]" rel="stylesheet">\n<style>\n'
    + 'html, body { background-color: [BACKGROUND_COLOR]; color: [TEXT_COLOR]; }\n'
    + 'a { color: [TEXT_COLOR]; } .a_escuro { color: [BLOCO_BACKGROUND_COLOR]; }\n'
    + '.bloco-link { background-color: rgba(0, 0, 0, .85); border-radius: 5px; margin: 5px 0; padding: 5px; text-align: center; font-size: 10pt; }\n'
    + '.tabs { display: flex; justify-content: space-between; margin: 8px 0 4px 0; }\n'
    + '.tab { width: 33%; background-color: #bdc3c7; border-radius: 5px; margin: 2px; padding: 5px; text-align: center; font-size: 10pt; }\n'
    + '</style>\n</head>\n<body class="liturgia">\n' + AJUDE + '[PUBLICIDADE]\n<div class="tabs">\n'
    + '<div class="tab"><a href="#evangelho" class="a_escuro">Evangelho</a></div>\n'
    + '<div class="tab"><a href="#homilia" class="a_escuro">Homilia</a></div>\n'
    + '<div class="tab"><a href="#santo" class="a_escuro">Santo do dia</a></div>\n</div>\n'
    + '[ANTES_DA_LEITURA1]\n[LEITURA1]\n'
    + '[SALMO]\n[SALMO_YOUTUBE]\n[LEITURA2]\n[ANTES_DO_EVANGELHO]\n[EVANGELHO]\n[DEPOIS_DO_EVANGELHO]\n'
    + '[TITULO_HOMILIA]\n[TEXTO_HOMILIA]\n[REFLEXAO]\n[SANTO_DO_DIA]\n' + AJUDE + '<script src="[JS]"></script>\n'
    + '</body>\n</html>\n',
  css: 'body { font-family: Georgea, serif; font-size: 16pt; line-height: 1.4; margin: 12px; }\n'
    + 'p { text-align: justify; } .bloco { margin: 15px 0; padding: 10px 0; }\n',
  js: 'document.addEventListener("DOMContentLoaded", function () { document.body.classList.add("pronto"); });\n',
};

// Every /files/ name used above, for index.js.
const ARQUIVOS = [
  ...Object.values(ORACOES).map((o) => o.arquivo),
  ...TERCOS.flatMap((t) => t.contas.map((c) => c.arquivo)),
  ...MUSICAS.flatMap((m) => [m.arquivoRemoto, m.arquivoRemotoPbk]).map((u) => u && u.split('/').pop()),
  'mensagem.png',
].filter((nome, i, todos) => nome && todos.indexOf(nome) === i);

// ---------------------------------------------------------------- REST

async function rest(method, caminho, corpo) {
  const r = await fetch(BASE + caminho, { method, headers: HEADERS, body: corpo && JSON.stringify(corpo) });
  const json = await r.json();
  if (!r.ok) throw new Error(`${method} ${caminho}: ${r.status} ${JSON.stringify(json)}`);
  return json;
}
const ponteiro = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const data = (d) => ({ __type: 'Date', iso: d.toISOString() });
async function criar(classe, campos) {
  const { objectId } = await rest('POST', `/classes/${classe}`, campos);
  return ponteiro(classe, objectId);
}

async function jaSemeado() {
  const { params } = await rest('GET', '/config');
  return params && params.QtdeIntencoes !== undefined;
}

async function semear() {
  for (const [classe, [clp, tipos]] of Object.entries(SCHEMAS)) {
    const fields = Object.fromEntries(Object.entries(tipos).map(([k, t]) => [k, typeof t === 'string' ? { type: t } : t]));
    const schema = { className: classe, fields, ...(clp && { classLevelPermissions: clp }) };
    // parse-server made _User at start: that one gets its fields added.
    await rest(classe === '_User' ? 'PUT' : 'POST', `/schemas/${classe}`, schema);
  }

  for (const e of ETIQUETAS) await criar('Etiqueta', e);
  for (const c of CANAIS) await criar('NotificationChannel', c);
  await criar('ConfigHtml', CONFIG_HTML);

  const oracoes = {};
  for (const [chave, o] of Object.entries(ORACOES)) {
    oracoes[chave] = await criar('Oracao', {
      nome: o.nome, texto: o.texto, textoHtml: `<p>${o.texto.replace(/\n/g, '</p><p>')}</p>`, categoria: o.categoria,
      arquivoRemoto: o.arquivo ? arquivo(o.arquivo) : '', mostrar: o.mostrar !== false, excluido: false, slug: o.slug,
    });
  }

  const musicas = {};
  for (const m of MUSICAS) {
    musicas[m.titulo] = await criar('Musica', {
      linkYoutube: '', linkPlaybackYoutube: '', linkCifra: '', arquivoRemotoPbk: '', excluido: false, ...m,
    });
  }
  const musicaDoSalmo = musicas[MUSICAS[0].titulo];
  const salmo = await criar('Salmo', {
    titulo: 'Salmo 22 (23)', refrao: 'O Senhor é o pastor que me conduz; não me falta coisa alguma.',
    letra: 'O Senhor é o pastor que me conduz; não me falta coisa alguma.\n'
      + 'Pelos prados e campinas verdejantes ele me leva a descansar.\n'
      + 'Para as águas repousantes me encaminha e restaura as minhas forças.',
    tempo: '4º Domingo da Páscoa', ano: 'C', melodia: 'Pe. Antônio Lima', interpretacao: 'Coral São José',
    fichaTecnica: 'Voz: Maria Clara; Violão: Pedro Alves; Gravação: estúdio da paróquia',
    proximaData: data(new Date(Date.now() + 20 * UM_DIA)), musica: musicaDoSalmo,
  });
  await rest('PUT', `/classes/Musica/${musicaDoSalmo.objectId}`, { salmo });

  const produtos = {};
  for (const p of PRODUTOS) produtos[p.productIdentifier] = await criar('_Product', p);

  for (const { contas, totalDeMisterios, produto, product, musica, ...t } of TERCOS) {
    const terco = await criar('Terco', {
      ...t, totalDeContas: contas.length, excluido: false,
      ...(produto && { produto: produtos[produto] }),
      ...(product && { product: produtos[product] }),
      ...(musica && { musica: musicas[musica] }),
    });
    for (const [i, c] of contas.entries()) {
      const o = c.oracao && ORACOES[c.oracao];
      await criar('ContaDoTerco', {
        terco, ...(o && { oracao: oracoes[c.oracao] }),
        titulo: o ? o.nome.replace('*', '') : c.titulo, texto: o ? o.texto : c.texto, textoHtml: c.textoHtml || '',
        repeticao: c.repeticao || 1, total: c.total || 1, misterio: c.misterio || 0, totalDeMisterios,
        ordem: i, arquivoRemoto: arquivo(o ? o.arquivo : c.arquivo), vibrar: !!c.vibrar, excluido: false,
      });
    }
  }

  const agora = Date.now();
  await criar('Mensagem', {
    titulo: 'Bem-vindo ao Terço!', texto: 'Reze o terço todos os dias e convide sua família para rezar com você.',
    urlImagem: arquivo('mensagem.png'), mostrarEm: data(new Date(agora - UM_DIA)), expirarEm: data(new Date(agora + 30 * UM_DIA)),
    excluido: false, usaIntencoes: false, acao: { url: 'https://example.org/campanha-do-terco' }, plataforma: ['android'],
  });
  await criar('Mensagem', {
    titulo: 'Reze pelas intenções', texto: 'Há pessoas esperando a sua oração. Abra a aba Intenções e interceda.',
    mostrarEm: data(new Date(agora - 2 * UM_DIA)), expirarEm: data(new Date(agora + 30 * UM_DIA)),
    excluido: false, usaIntencoes: true, plataforma: ['android', 'ios'],
  });

  const hoje = new Date(Date.UTC(new Date().getUTCFullYear(), new Date().getUTCMonth(), new Date().getUTCDate()));
  for (const d of [-1, 0, 1]) {
    const campos = liturgiaDoDia(new Date(hoje.getTime() + d * UM_DIA));
    await criar('Liturgia', { ...campos, data: data(campos.data) });
  }

  const usuarios = {};
  for (const [email, nome] of [['ana@ex.com', 'Ana'], ['joao@ex.com', 'João']]) {
    const { objectId } = await rest('POST', '/users', {
      username: email, email, password: 'senha123', name: nome, nome, additional: nome, produtos: [], bloqueado: false,
    });
    usuarios[nome] = ponteiro('_User', objectId);
  }
  const { Ana: ana, João: joao } = usuarios;
  const intencao = (campos) => criar('Intencao', { excluido: false, atendida: false, intercessores: [], ...campos });
  await intencao({ usuario: joao, texto: 'Pela saúde da minha mãe, que fará uma cirurgia na próxima semana.', estado: 'aguardando oração' });
  await intencao({ usuario: joao, texto: 'Pela paz na nossa família.', estado: 'aguardando oração' });
  await intencao({
    usuario: ana, texto: 'Pelo emprego do meu filho.', estado: 'em oração', intercessores: [joao], tipoIntercessao: 'Terço Mariano',
  });
  await intencao({
    usuario: ana, texto: 'Em agradecimento por uma graça recebida.', estado: 'oração concluída', atendida: true,
    intercessores: [joao], tipoIntercessao: 'Terço da Misericórdia',
  });

  await rest('PUT', '/config', { params: { QtdeIntencoes: 5, DiasParaEstatisticas: 7 } });
}

async function main() {
  if (await jaSemeado()) {
    // A database seeded before keeps its rows; its page templates follow this file.
    const { results } = await rest('GET', '/classes/ConfigHtml');
    for (const { objectId } of results) await rest('PUT', `/classes/ConfigHtml/${objectId}`, CONFIG_HTML);
    console.log('seed: database already seeded, ConfigHtml updated');
    return;
  }
  await semear();
  console.log('seed: done');
}

if (require.main === module) {
  main().catch((e) => { console.error('seed failed:', e.message); process.exit(1); });
}

module.exports = { ARQUIVOS };
