#!/usr/bin/env python3
"""Stand-in for the pharmacy's web service that Outbound posts to (the real server can't be had here).

Serves route_list.php, typedel_list.php, remote_del_list.php, fac_names.php, data_entry.php and
facinfo_list.php on 127.0.0.1, computing each answer from the posted form and data.json beside this
file. Order entries posted to data_entry.php are kept in memory and printed, one JSON line each; an
entry whose number was already entered for the same region and facility is refused (result "false").

    python3 stubs/webservice.py PORT

Port 0 takes a free port. The first line printed is "listening on 127.0.0.1:<port>".
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')) as f:
    DATA = json.load(f)
ENTRIES = []


def region(form):
    return DATA['regions'].get(form.get('regionID', ''), {})


def route_list(form):
    return [{'route': r} for r in region(form).get('routes', [])]


def typedel_list(form):
    types = list(region(form).get('typedels', []))
    if form.get('globalTypeDel') == 'Y':
        types += DATA['sharedTypedels']
    return [{'typedel': t} for t in types]


def remote_del_list(form):
    reg = form.get('regionID', '')
    return [r for r in DATA['remoteDels'] if reg in (r['pkRegionID'], r['dlRegionID'])]


def fac_names(form):
    return [{'fac_id': f['fac_id'], 'name': f['name']} for f in region(form).get('facilities', [])]


def data_entry(form):
    key = (form.get('regID'), form.get('dlFacID'), form.get('dxNo'))
    if key in ENTRIES:
        return False
    ENTRIES.append(key)
    print(json.dumps(form, sort_keys=True), flush=True)
    return None


def facinfo_list(form):
    found = []
    for wanted in json.loads(form.get('arrFac', '[]')):
        for f in DATA['regions'].get(wanted['pharmacyID'], {}).get('facilities', []):
            if f['fac_id'] == wanted['facilityID']:
                info = {k: f[k] for k in ('name', 'address', 'city', 'state', 'zip', 'hospice')}
                found.append(dict(info, pharmacyID=wanted['pharmacyID'], facilityID=f['fac_id']))
    return found


PAGES = {'/route_list.php': route_list, '/typedel_list.php': typedel_list,
         '/remote_del_list.php': remote_del_list, '/fac_names.php': fac_names,
         '/data_entry.php': data_entry, '/facinfo_list.php': facinfo_list}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        page = PAGES.get(self.path)
        if page is None:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        data = page(form)
        if data is False:
            answer = {'result': 'false'}
        else:
            answer = {'result': 'true'} if data is None else {'result': 'true', 'data': data}
        out = json.dumps(answer).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print('listening on 127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()
