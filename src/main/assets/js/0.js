// Script base dos textos em HTML: nada a fazer por enquanto.
