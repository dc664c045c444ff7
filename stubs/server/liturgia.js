'use strict';
// Template of the daily liturgy for the local stand-in for the app maker's servers: the seed
// stores yesterday, today and tomorrow with it, and api.js makes and stores the row of any other
// day that the app asks for. `data` is that day at UTC midnight.
const DIAS = ['Domingo', 'Segunda-feira', 'Terça-feira', 'Quarta-feira', 'Quinta-feira', 'Sexta-feira', 'Sábado'];

function liturgiaDoDia(data) {
  const domingo = data.getUTCDay() === 0;
  const ano = 'CAB'[data.getUTCFullYear() % 3];
  const dia = data.toISOString().substring(0, 10).split('-').reverse().join('/');
  const campos = {
    data,
    titulo: `${DIAS[data.getUTCDay()]} do Tempo Comum (${dia}) - Ano ${ano}`,
    cor: 'Verde',
    antifonaDeEntrada: 'Vinde, adoremos o Senhor, prostremo-nos diante do Deus que nos criou.',
    oracaoDoDia: 'Ó Deus, que guiais o vosso povo com amor de pai, dai-nos ouvir a vossa palavra '
      + 'e pô-la em prática todos os dias. Por nosso Senhor Jesus Cristo, vosso Filho.',
    leitura1Original: '<div><b>Primeira Leitura (Ez 34,11-12.15-16)</b><br>'
      + '<p>Leitura da Profecia de Ezequiel.</p>'
      + '<p>Assim diz o Senhor Deus: "Eu mesmo vou procurar as minhas ovelhas e tomar conta delas. '
      + 'Vou reunir as que se perderam e fazê-las descansar. Vou buscar a ovelha perdida, '
      + 'reconduzir a extraviada e curar a que está ferida."</p><p>Palavra do Senhor.</p></div>',
    salmo: '<div><b>Salmo Responsorial (Sl 22)</b><br>'
      + '<p><b>R. O Senhor é o pastor que me conduz; não me falta coisa alguma.</b></p>'
      + '<p>Pelos prados e campinas verdejantes ele me leva a descansar; '
      + 'para as águas repousantes me encaminha e restaura as minhas forças. <b>R.</b></p></div>',
    antifonaDoEvangelho: '<b>Aleluia, aleluia, aleluia.</b> Eu sou o bom pastor, diz o Senhor; '
      + 'conheço as minhas ovelhas e elas me conhecem.',
    evangelhoOriginal: '<div><b>Evangelho (Lc 15,3-7)</b><br>'
      + '<p>Proclamação do Evangelho de Jesus Cristo segundo Lucas.</p>'
      + '<p>Naquele tempo, Jesus contou esta parábola: "Se um de vós tem cem ovelhas e perde uma, '
      + 'não deixa as noventa e nove no campo e vai atrás da que se perdeu, até encontrá-la? '
      + 'Assim haverá no céu mais alegria por um só pecador que se converte."</p>'
      + '<p>Palavra da Salvação.</p></div>',
    gloria: domingo,
    credo: domingo,
    tituloHomilia: 'Deus vai ao encontro de quem se perdeu',
    textoHomilia: '<p>O pastor não desiste de nenhuma ovelha. Hoje somos convidados a confiar '
      + 'nesse cuidado e a cuidar também dos irmãos que se afastaram.</p>',
    santoDoDiaOriginal: '<div><b>Santo do dia</b><p>Hoje a Igreja recorda os santos e santas '
      + 'que, no silêncio do dia a dia, viveram o Evangelho com fidelidade.</p></div>',
    memoriaFacultativa: '',
  };
  if (domingo) {
    campos.leitura2 = '<div><b>Segunda Leitura (Rm 5,5-8)</b><br>'
      + '<p>Leitura da Carta de São Paulo aos Romanos.</p>'
      + '<p>Irmãos: o amor de Deus foi derramado em nossos corações pelo Espírito Santo que nos foi '
      + 'dado. Cristo morreu por nós quando ainda éramos pecadores.</p><p>Palavra do Senhor.</p></div>';
  }
  return campos;
}

module.exports = { liturgiaDoDia };
