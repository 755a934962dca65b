#!/usr/bin/env python3
"""Stand-in servers for the driver app, on loopback only (Python 3 standard library).

- Service catalog (HTTP): GET any path gives the groups and servers of data.json, each server
  pointing at the dispatch stand-in's port. GET /pay shows a plain payment page.
- Dispatch server (TCP): a stand-in for the real dispatch server, which commands other machines
  and can't be had here. It speaks the app's frame protocol, keeps the drivers, parkings and
  orders of data.json as state, and answers every request from that state.
- Control (HTTP): POST /event {"driver": login, "event": ..., ...} sends a server event to a
  logged-in driver (driver_cant_connected instead makes the driver's next command fail with that
  error); POST /reset reloads data.json and drops the connections; POST /catalog
  {"up": false} makes the catalog drop its requests unanswered; GET /log?driver=login lists what
  that driver sent; GET /state gives the state.

Run: python3 stubs/servers/stand_in.py [--catalog PORT] [--dispatch PORT] [--control PORT]
Port 0 (the default) picks a free one; the first line printed names the ports.
"""
import argparse
import copy
import json
import os
import socket
import socketserver
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ANSI = 'cp1251'
HERE = os.path.dirname(os.path.abspath(__file__))


class World:
    """The dispatch server's state: drivers, parkings, orders, sessions and the radio channel."""

    def __init__(self, data):
        self.lock = threading.RLock()
        self.data = data
        self.drivers = {d['login']: dict(d, order=None, voice='on', subs=set(), offers=set())
                        for d in data['drivers']}
        self.parkings = {p['id']: dict(p, queue=[]) for p in data['parkings']}
        for d in self.drivers.values():
            if d['parking'] in self.parkings:
                self.parkings[d['parking']]['queue'].append(d['id'])
        self.orders = {o['id']: copy.deepcopy(o) for o in data['orders']}
        self.sessions = {}
        self.log = {}
        self.speaker = None
        self.event_id = 0
        self.message_id = 0
        self.pay_url = ''
        self.catalog_up = True

    # -- views in the shapes the app's beans read
    def driver_view(self, d):
        return {'id': d['id'], 'mode': d['mode'], 'connection_mode': d['connection_mode'],
                'state': {'type': d['state']}, 'parking': d['parking'], 'service': 'taxi'}

    def free_orders(self, parking_id=None):
        return [o for o in self.orders.values() if o['state']['type'] == 'free'
                and (parking_id is None or o['comming_checkpoints'][0]['parking_id'] == parking_id)]

    def parkings_view(self):
        return [{'id': p['id'], 'name': p['name'], 'drivers': len(p['queue']),
                 'orders': len(self.free_orders(p['id']))} for p in self.parkings.values()]

    def small_view(self, d, parking_id=None):
        parking = self.parkings.get(parking_id or d['parking'])
        return {'parkings': self.parkings_view(), 'info': {'drivers': parking['queue'] if parking else []}}

    # -- events
    def send_event(self, login, name, data):
        with self.lock:
            self.event_id = (self.event_id + 1) % 65536
            body = {'event': name, 'id': self.event_id, 'data': data}
            session = self.sessions.get(login)
        if session is None:
            return False
        session.send_json(body)
        return True

    def others(self, login):
        return [l for l in self.sessions if l != login]

    # -- commands
    def command(self, d, req):
        cmd = req.get('cmd')
        handler = getattr(self, 'cmd_' + str(cmd), None)
        if handler is None:
            return 'unknown'
        return handler(d, req)

    def cmd_parkings(self, d, req):
        return {'ok': self.parkings_view()}

    def cmd_parkings_small(self, d, req):
        return {'ok': self.small_view(d, req.get('parking_id'))}

    def cmd_driver_info(self, d, req):
        return {'ok': self.driver_view(d)}

    def cmd_time_now(self, d, req):
        return {'ok': int(time.time())}

    def cmd_balance(self, d, req):
        return {'ok': d['balance']}

    def cmd_want_to_pay(self, d, req):
        return {'ok': {'url': '%s?driver=%d' % (self.pay_url, d['id'])}}

    def cmd_orders_map(self, d, req):
        return {'ok': [{'id': o['id'], 'x': o['comming_checkpoints'][0]['gps']['x'],
                        'y': o['comming_checkpoints'][0]['gps']['y']} for o in self.free_orders()]}

    def cmd_parking_info(self, d, req):
        p = self.parkings.get(req.get('parking_id'))
        if p is None:
            return error('no_parking', 'Стоянка не найдена')
        return {'ok': {'id': p['id'], 'name': p['name'], 'drivers': p['queue'],
                       'orders': self.free_orders(p['id'])}}

    def cmd_orders_info(self, d, req):
        return 'ok'

    def cmd_set_state(self, d, req):
        if req.get('state') == 'free' and d['connection_mode'] != 'full':
            return error('not_allowed', 'Вы сняты со смены')
        d['state'] = req.get('state')
        return 'ok'

    def cmd_set_status(self, d, req):
        order = self.orders.get(d['order'])
        if order is None:
            return error('no_order', 'Нет текущего заказа')
        status = req.get('status')
        order['state']['type'] = {'waiting_for_client': 'awaiting_client', 'client_in_car': 'working'}.get(
            status, 'final')
        if status == 'client_not_came_out':
            d['order'] = None
        return 'ok'

    def cmd_parking_register(self, d, req):
        p = self.parkings.get(req.get('parking_id'))
        if d['mode'] != 'parkings':
            return error('wrong_mode', 'Вы работаете в режиме автоназначения')
        if p is None:
            return error('no_parking', 'Стоянка не найдена')
        if d['connection_mode'] != 'full':
            return error('not_allowed', 'Нельзя встать на стоянку: вы сняты со смены')
        self.leave_parking(d)
        p['queue'].append(d['id'])
        d['parking'] = p['id']
        return {'ok': self.small_view(d)}

    def cmd_parking_unregister(self, d, req):
        if d['parking'] not in self.parkings:
            return error('not_registered', 'Вы не зарегистрированы на стоянке')
        self.leave_parking(d)
        return {'ok': self.small_view(d)}

    def leave_parking(self, d):
        p = self.parkings.get(d['parking'])
        if p and d['id'] in p['queue']:
            p['queue'].remove(d['id'])
        d['parking'] = 0

    def cmd_subs(self, d, req):
        d['subs'].update(req.get('apply') or [])
        cancel = req.get('cancel') or []
        if 'all' in cancel:
            d['subs'].clear()
        d['subs'].difference_update(cancel)
        return 'ok'

    def take(self, d, order_id, allowed):
        order = self.orders.get(order_id)
        if order is None or order['state']['type'] != 'free' or not allowed:
            return error('order_taken', 'Заказ уже взят другим водителем')
        if d['order'] is not None:
            return error('busy', 'У вас уже есть заказ')
        order['state'] = {'type': 'awaiting_driver', 'driver_id': d['id'], 'before': int(time.time()) + 900}
        d['order'] = order_id
        d['offers'].discard(order_id)
        self.leave_parking(d)
        return 'ok'

    def cmd_offer_apply(self, d, req):
        order_id = req.get('order_id')
        return self.take(d, order_id, order_id in d['offers'])

    def cmd_offer_cancel(self, d, req):
        d['offers'].discard(req.get('order_id'))
        return 'ok'

    def cmd_order_apply(self, d, req):
        order = self.orders.get(req.get('order_id'))
        return self.take(d, req.get('order_id'), order is not None and order['can_assign_by_desire'])

    def cmd_order_finished(self, d, req):
        order = self.orders.get(req.get('order_id'))
        if order is None or d['order'] != order['id']:
            return error('forbidden', 'Заказ вам не принадлежит')
        order['state']['type'] = 'final'
        order['bill'] = req.get('bill')
        d['order'] = None
        return 'ok'

    def cmd_voice_start(self, d, req):
        if self.speaker not in (None, d['login']):
            return error('busy', 'Канал занят')
        self.speaker = d['login']
        for login in self.others(d['login']):
            self.send_event(login, 'voice_start', {'driver_id': d['id']})
        return 'ok'

    def cmd_voice_finish(self, d, req):
        if self.speaker == d['login']:
            self.speaker = None
            for login in self.others(d['login']):
                self.send_event(login, 'voice_stop', {'driver_id': d['id']})
        return 'ok'

    def cmd_set_voice_status(self, d, req):
        d['voice'] = req.get('mode')
        return 'ok'

    def cmd_message_read_notification(self, d, req):
        return 'ok'

    # -- control events
    def control(self, req):
        login = req.get('driver')
        d = self.drivers.get(login)
        if d is None:
            return {'error': 'no driver'}
        name = req['event']
        order = self.orders.get(req.get('order_id'))
        if name == 'offer':
            d['offers'].add(order['id'])
            sent = self.send_event(login, 'offer_new', {'order': order, 'duration': req.get('duration', 30),
                                                        'before': 0, 'distance': req.get('distance')})
        elif name == 'order_apply':
            order['state'] = {'type': req.get('state', 'awaiting_driver'), 'driver_id': d['id'],
                              'before': int(time.time()) + 900}
            d['order'] = order['id']
            sent = self.send_event(login, 'order_apply', {'order': order})
        elif name == 'offer_delete':
            d['offers'].discard(order['id'])
            sent = self.send_event(login, 'offer_delete', {'order_id': order['id']})
        elif name == 'order_cancel':
            cancelled = self.orders.get(d['order'])
            if cancelled:
                cancelled['state']['type'] = 'canceled'
            d['order'] = None
            sent = self.send_event(login, 'order_cancel', {'order_id': cancelled['id'] if cancelled else 0,
                                                           'reason': req.get('reason', 'client')})
        elif name == 'order_refresh':
            current = self.orders[d['order']]
            current.update(req.get('changes', {}))
            sent = self.send_event(login, 'order_refresh', {'order': current})
        elif name == 'message':
            self.message_id += 1
            sent = self.send_event(login, 'message', {'msg': {'id': self.message_id, 'type': req.get('type', 'message'),
                                                              'message': req.get('message', '')}})
        elif name == 'driver_refresh':
            changes = []
            for item, new in req.get('changes', {}).items():
                changes.append({'item': item, 'old': str(d.get(item)), 'new': str(new)})
                d[item] = new
            sent = self.send_event(login, 'driver_refresh', {'changes': changes})
        elif name == 'driver_cant_connected':
            d['cant_connect'] = True
            sent = login in self.sessions
        elif name == 'close_connection':
            sent = self.send_event(login, name, {'reason': req.get('reason', ''), 'msg': req.get('msg', '')})
            self.sessions.get(login) and self.sessions[login].close()
        elif name in ('voice_start', 'voice_stop'):
            speaker = [l for l, x in self.drivers.items() if x['id'] == req.get('driver_id')]
            self.speaker = speaker[0] if speaker and name == 'voice_start' else None
            sent = self.send_event(login, name, {'driver_id': req.get('driver_id', 0)})
        elif name == 'invoke':
            section = 'parking_orders_%d' % req['parking_id']
            msg = {'section': section, 'event': req.get('kind', 'register')}
            if msg['event'] == 'register':
                msg['order'] = order
            else:
                msg['order_id'] = req.get('order_id', 0)
            sent = section in d['subs'] and self.send_event(login, 'invoke', {'type': 'subs_event', 'msg': msg})
        else:
            return {'error': 'unknown event'}
        return {'sent': bool(sent)}


def error(code, msg):
    return {'error': code, 'msg': msg}


class Session(socketserver.BaseRequestHandler):
    """One app connection: reads ClientPacket frames and writes KolibriClient frames."""

    def setup(self):
        self.login = None
        self.write_lock = threading.Lock()

    def send_frame(self, data):
        with self.write_lock:
            self.request.sendall(bytes([1]) + len(data).to_bytes(3, 'big') + data + b'\0\0')

    def send_json(self, value):
        self.send_frame((value if isinstance(value, str) else json.dumps(value, ensure_ascii=False)).encode(ANSI))

    def close(self):
        try:
            self.request.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass

    def read_exact(self, n):
        buf = b''
        while len(buf) < n:
            chunk = self.request.recv(n - len(buf))
            if not chunk:
                raise EOFError
            buf += chunk
        return buf

    def handle(self):
        world = self.server.world
        try:
            while True:
                if self.read_exact(1) != b'\xaa':
                    return
                length = int.from_bytes(self.read_exact(3), 'big')
                body = self.read_exact(length)
                self.read_exact(2)
                reply = self.dispatch(world, body)
                if reply is not None:
                    self.send_json(reply)
        except (EOFError, OSError):
            pass
        finally:
            with world.lock:
                if self.login and world.sessions.get(self.login) is self:
                    del world.sessions[self.login]
                    if world.speaker == self.login:
                        world.speaker = None

    def record(self, world, entry):
        if self.login:
            world.log.setdefault(self.login, []).append(entry)

    def dispatch(self, world, body):
        kind = body[0]
        if kind == 0:
            req = json.loads(body[3:].decode(ANSI))
            with world.lock:
                d = world.drivers.get(req.get('user'))
                if d is None or d['password'] != req.get('password'):
                    return error('auth', 'Неверный логин или пароль')
                self.login = d['login']
                world.sessions[self.login] = self
                self.record(world, {'cmd': 'auth', 'version': int.from_bytes(body[1:3], 'big')})
                return {'ok': world.driver_view(d)}
        if self.login is None:
            return error('not_authorized', 'Требуется авторизация')
        d = world.drivers[self.login]
        if kind == 1:
            x, y = (int.from_bytes(body[i:i + 4], 'big', signed=True) for i in (1, 5))
            self.record(world, {'cmd': 'gps', 'x': x, 'y': y, 'precision': int.from_bytes(body[9:11], 'big')})
            return 'ok'
        if kind == 2:
            self.record(world, {'cmd': 'ping'})
            return 'ok'
        if kind == 3:
            self.record(world, {'cmd': 'confirm', 'id': int.from_bytes(body[1:3], 'big')})
            return None
        if kind == 4:
            self.record(world, {'cmd': 'sound', 'bytes': len(body) - 1})
            with world.lock:
                speaking = world.speaker == self.login
                others = [world.sessions[l] for l in world.others(self.login)] if speaking else []
            for other in others:
                other.send_frame(bytes([4]) + d['id'].to_bytes(3, 'big') + body[1:])
            return None
        req = json.loads(body.decode(ANSI))
        self.record(world, req)
        with world.lock:
            if d.pop('cant_connect', False):
                return error('driver_cant_connected', 'Нет связи с терминалом')
            return world.command(d, req)


class Control(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, value, content_type='application/json'):
        data = value.encode('utf-8') if isinstance(value, str) else json.dumps(value, ensure_ascii=False).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', content_type + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def close_connection_now(self):
        self.close_connection = True
        self.request.shutdown(socket.SHUT_RDWR)

    def do_GET(self):
        world = self.server.world
        url = urlparse(self.path)
        if self.server.kind == 'catalog':
            if url.path == '/pay':
                return self.reply('<html><body>Оплата</body></html>', 'text/html')
            if not world.catalog_up:
                return self.close_connection_now()
            servers = [dict(s, port=s.get('port', world.dispatch_port)) for s in world.data['servers']]
            return self.reply({'groups': world.data['groups'], 'servers': servers})
        with world.lock:
            if url.path == '/log':
                return self.reply(world.log.get(parse_qs(url.query)['driver'][0], []))
            return self.reply({'drivers': {k: dict(v, subs=sorted(v['subs']), offers=sorted(v['offers']))
                                           for k, v in world.drivers.items()},
                               'parkings': world.parkings, 'orders': world.orders, 'speaker': world.speaker,
                               'online': sorted(world.sessions)})

    def do_POST(self):
        world = self.server.world
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        with world.lock:
            if self.path == '/reset':
                for session in list(world.sessions.values()):
                    session.close()
                port, url = world.dispatch_port, world.pay_url
                world.__init__(world.data)
                world.dispatch_port, world.pay_url = port, url
                return self.reply({'ok': True})
            req = json.loads(body.decode('utf-8'))
            if self.path == '/catalog':
                world.catalog_up = req['up']
                return self.reply({'ok': True})
            self.reply(world.control(req))


def main():
    parser = argparse.ArgumentParser()
    for name in ('catalog', 'dispatch', 'control'):
        parser.add_argument('--' + name, type=int, default=0)
    parser.add_argument('--data', default=os.path.join(HERE, 'data.json'))
    args = parser.parse_args()
    with open(args.data, encoding='utf-8') as f:
        world = World(json.load(f))

    socketserver.ThreadingTCPServer.allow_reuse_address = True
    dispatch = socketserver.ThreadingTCPServer(('127.0.0.1', args.dispatch), Session)
    dispatch.daemon_threads = True
    dispatch.world = world
    world.dispatch_port = dispatch.server_address[1]
    servers = [dispatch]
    for kind in ('catalog', 'control'):
        server = ThreadingHTTPServer(('127.0.0.1', getattr(args, kind)), Control)
        server.world, server.kind = world, kind
        servers.append(server)
    world.pay_url = 'http://127.0.0.1:%d/pay' % servers[1].server_address[1]
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print('catalog=%d dispatch=%d control=%d' % (servers[1].server_address[1], world.dispatch_port,
                                                 servers[2].server_address[1]), flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
