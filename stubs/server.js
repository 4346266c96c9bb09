// Stands in for the app's API server (Api.BASE), which cannot be had here: a small Express app
// written from the app's calls, with express-session's connect.sid cookie. Accounts live in memory.
// PORT picks the port (8080 by default, 0 for a free one); it prints the address it listens on.
const express = require('express');
const session = require('express-session');

const accounts = new Map();
const app = express();
app.use(express.json());
app.use(session({ secret: 'lorlero-stub', resave: false, saveUninitialized: false }));

const profile = (a) => ({ phone: a.phone, full_name: a.full_name, status: a.status });

app.post('/api/register', (req, res) => {
  const { phone, password, full_name } = req.body;
  if (accounts.has(phone)) return res.status(409).json({ error: 'Số điện thoại đã được đăng ký' });
  const account = { phone, password, full_name, status: 'pending' };
  accounts.set(phone, account);
  req.session.phone = phone;
  res.status(201).json(profile(account));
});

app.post('/api/login', (req, res) => {
  const account = accounts.get(req.body.phone);
  if (!account || account.password !== req.body.password) {
    return res.status(401).json({ error: 'Sai số điện thoại hoặc mật khẩu' });
  }
  req.session.phone = account.phone;
  res.json(profile(account));
});

app.get('/api/me', (req, res) => {
  const account = accounts.get(req.session.phone);
  if (!account) return res.status(401).json({ error: 'Chưa đăng nhập' });
  res.json(profile(account));
});

app.post('/api/logout', (req, res) => req.session.destroy(() => res.json({ ok: true })));

// The admin's side: activates a waiting account.
app.post('/api/admin/activate', (req, res) => {
  const account = accounts.get(req.body.phone);
  if (!account) return res.status(404).json({ error: 'Không tìm thấy tài khoản' });
  account.status = 'active';
  res.json(profile(account));
});

const server = app.listen(Number(process.env.PORT ?? 8080), '127.0.0.1', () => {
  console.log(`http://127.0.0.1:${server.address().port}`);
});
