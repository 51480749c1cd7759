// A page script that the app serves from its assets.
