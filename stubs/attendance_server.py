#!/usr/bin/env python3
"""Stand-in for the attendance API (POST /api/mobile_attendance.php), which cannot be had here.

A small working replacement written from the app's callers: JSON in and out, told apart by
"action" (login, status, history, clock_in, clock_out). It checks passwords, binds accounts to
device tokens, issues api tokens and records punches against the office QR payload and geofence.
State is loaded from a data file (stubs/attendance-data.json by default) and then lives in memory.

    python3 stubs/attendance_server.py --port 8080 [--data FILE]

It listens on 127.0.0.1 and prints its address on the first line (--port 0 picks a free port).
"""
import argparse
import datetime
import json
import math
import os
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ENDPOINT = '/api/mobile_attendance.php'


class Refusal(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code
        self.message = message


def distance_meters(lat1, lon1, lat2, lon2):
    """Haversine great-circle distance, the same formula as LocationHelper.calculateDistance."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin(math.radians(lat2 - lat1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 6371000.0 * 2 * math.atan2(math.sqrt(a), math.sqrt(1 - a))


def hours_minutes(minutes):
    return '%dh %dm' % divmod(int(minutes), 60)


def clock(moment):
    return moment.strftime('%I:%M %p')


class Attendance:
    def __init__(self, data):
        self.lock = threading.Lock()
        self.office = data['office']
        self.shift_minutes = data.get('shift_minutes', 480)
        self.accounts = data['accounts']
        self.tokens = {a['api_token']: a for a in self.accounts if a.get('api_token')}
        self.records = data.get('records', [])

    def handle(self, request):
        action = request.get('action')
        with self.lock:
            if action == 'login':
                return self.login(request)
            account = self.authenticate(request)
            if action == 'status':
                return self.status(account)
            if action == 'history':
                return self.history(account)
            if action in ('clock_in', 'clock_out'):
                return self.punch(account, action, request)
        raise Refusal('UNKNOWN_ACTION', 'Unknown action.')

    def login(self, request):
        identifier = str(request.get('identifier', '')).strip()
        account = next((a for a in self.accounts
                        if identifier and identifier in (a['employee_id'], a['username'])), None)
        if account is None or account['password'] != request.get('password'):
            raise Refusal('INVALID_CREDENTIALS', 'Invalid Employee ID / Username or password.')
        device = request.get('device_token')
        if account.get('device_token') and not account.get('binding_reset') and account['device_token'] != device:
            raise Refusal('DEVICE_MISMATCH', 'This account is bound to another device.')
        if any(a is not account and a.get('device_token') == device for a in self.accounts):
            raise Refusal('DEVICE_ALREADY_BOUND', 'This device is bound to another account.')
        account.update(device_token=device, binding_reset=False,
                       device_name=request.get('device_name'), device_hardware=request.get('device_hardware'))
        token = secrets.token_hex(24)
        self.tokens = {t: a for t, a in self.tokens.items() if a is not account}
        self.tokens[token] = account
        user = {key: account.get(key) for key in ('id', 'employee_id', 'display_name', 'designation', 'email')}
        return {'message': 'Signed in.', 'api_token': token, 'user': user}

    def authenticate(self, request):
        account = self.tokens.get(request.get('api_token'))
        if account is None:
            raise Refusal('INVALID_SESSION', 'Your session has expired. Please sign in again.')
        if account.get('binding_reset'):
            raise Refusal('BINDING_RESET', 'Your device binding was reset by the administration.')
        if account.get('device_token') != request.get('device_token'):
            raise Refusal('DEVICE_MISMATCH', 'This account is bound to another device.')
        return account

    def record(self, account, day):
        return next((r for r in self.records if r['user_id'] == account['id'] and r['date'] == day.isoformat()), None)

    def worked_minutes(self, record):
        day = datetime.date.fromisoformat(record['date'])
        start = datetime.datetime.combine(day, datetime.time.fromisoformat(record['in']))
        end = datetime.datetime.combine(day, datetime.time.fromisoformat(record['out']))
        return max(0, (end - start).total_seconds() // 60)

    def status(self, account):
        today = datetime.date.today()
        answer = {'state': 'not_clocked_in', 'today_formatted': today.strftime('%A, %d %b %Y')}
        record = self.record(account, today)
        if record:
            answer['state'] = 'completed' if record.get('out') else 'clocked_in'
            answer['in_time_formatted'] = clock(datetime.time.fromisoformat(record['in']))
        if record and record.get('out'):
            worked = self.worked_minutes(record)
            overtime = max(0, worked - self.shift_minutes)
            answer.update(out_time_formatted=clock(datetime.time.fromisoformat(record['out'])),
                          total_formatted=hours_minutes(worked), is_overtime=overtime > 0,
                          overtime_formatted='+' + hours_minutes(overtime))
        return answer

    def history(self, account):
        month = datetime.date.today().strftime('%Y-%m')
        mine = [r for r in self.records if r['user_id'] == account['id'] and r['date'].startswith(month)]
        done = [self.worked_minutes(r) for r in mine if r.get('out')]
        return {'summary': {'present_days': len(mine),
                            'total_working_time': hours_minutes(sum(done)),
                            'total_overtime': hours_minutes(sum(max(0, m - self.shift_minutes) for m in done))}}

    def punch(self, account, action, request):
        if request.get('qr_payload') != self.office['qr_payload']:
            raise Refusal('INVALID_QR', 'This QR code is not the office attendance code.')
        try:
            away = distance_meters(self.office['latitude'], self.office['longitude'],
                                   float(request['latitude']), float(request['longitude']))
        except (KeyError, TypeError, ValueError):
            raise Refusal('LOCATION_REQUIRED', 'A location is required to record attendance.')
        if away > self.office['radius_meters']:
            raise Refusal('OUTSIDE_GEOFENCE', 'You are %.0f m from the office; attendance can be recorded '
                                              'within %.0f m.' % (away, self.office['radius_meters']))
        now = datetime.datetime.now()
        record = self.record(account, now.date())
        if record and record.get('out'):
            raise Refusal('SHIFT_COMPLETED', "Today's shift is already completed.")
        if action == 'clock_in':
            if record:
                raise Refusal('ALREADY_CLOCKED_IN', 'You have already clocked in today.')
            self.records.append({'user_id': account['id'], 'date': now.date().isoformat(),
                                 'in': now.strftime('%H:%M:%S')})
            return {'message': 'Clock IN recorded at %s.' % clock(now)}
        if not record:
            raise Refusal('NOT_CLOCKED_IN', 'You have not clocked in today.')
        record['out'] = now.strftime('%H:%M:%S')
        return {'message': 'Clock OUT recorded at %s. Worked %s.' % (clock(now), hours_minutes(self.worked_minutes(record)))}


def make_handler(attendance):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            if self.path.split('?')[0] != ENDPOINT:
                return self.answer(404, {'success': False, 'error_code': 'NOT_FOUND', 'message': 'Not found.'})
            try:
                request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
                answer = dict(attendance.handle(request), success=True)
            except Refusal as refusal:
                answer = {'success': False, 'error_code': refusal.code, 'message': refusal.message}
            except ValueError:
                return self.answer(400, {'success': False, 'error_code': 'BAD_REQUEST', 'message': 'Invalid JSON.'})
            self.answer(200, answer)

        def answer(self, status, body):
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header('Content-Type', 'application/json')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8080)
    parser.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'attendance-data.json'))
    args = parser.parse_args()
    with open(args.data, encoding='utf-8') as f:
        attendance = Attendance(json.load(f))
    server = ThreadingHTTPServer(('127.0.0.1', args.port), make_handler(attendance))
    print('Listening on http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
