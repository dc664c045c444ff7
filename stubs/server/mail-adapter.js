'use strict';
// Email adapter of the local stand-in for the app maker's servers: there is no mail server here,
// so each mail that parse-server would send (e.g. a password reset) is stored as a JSON file in
// mails/ (git-ignored) instead.
const fs = require('fs');
const path = require('path');

const PASTA = path.join(__dirname, 'mails');

module.exports = {
  sendMail({ to, subject, text }) {
    fs.mkdirSync(PASTA, { recursive: true });
    const arquivo = path.join(PASTA, `${Date.now()}-${String(to).replace(/[^\w.@-]/g, '_')}.json`);
    fs.writeFileSync(arquivo, JSON.stringify({ to, subject, text, date: new Date().toISOString() }, null, 2));
    return Promise.resolve();
  },
};
