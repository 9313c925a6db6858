#!/usr/bin/env bash
# Arranque: construye y abre la app bajo Robolectric contra el suplente de la emisora
# (stubs/Station.java), con los pasos del usuario: el nombre del id de una vista o el texto de un
# ítem del diálogo o la ficha abierta para tocarlo, un número para esperar esos segundos.
#   bash start.sh btnPlay 6 btnTimer "30 minutos" 1
set -euo pipefail
cd "$(dirname "$0")"
exec mvn -q -B test -Dtest=AppStart -Dsteps="$(printf '%s\n' "$@")"
