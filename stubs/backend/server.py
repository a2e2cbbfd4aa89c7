#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had.

A small working replacement written from the calls in
src/main/java/com/briveto/jiankang/net/NetInterface.java (paths, form fields, and the JSON
fields and types NetInterface reads back). Python 3.11 standard library only. It serves on 127.0.0.1 only:

    python3 stubs/backend/server.py --port N [--seed PATH] [--files DIR] [--verbose]

N=0 picks a free port. Once listening it prints one line "PORT <n>" to stdout (flushed); the
app's host is then http://127.0.0.1:<n>/doctor/ . Every reply is computed from an in-memory
store that starts from seed.json (beside this file unless --seed) and changes with the calls
for as long as the server runs; nothing is written back to the seed.

Replies are {"status":1,"desc":...,...} on success and {"status":0,"desc":"<reason>"} when
refused. Calls that NetInterface sends with a sessionid are checked against the sessions that
appDoctorLoginToSystem.action handed out; every login makes a new sessionid and the user's
older sessionids stay valid while the server runs (none expire).

fileuplaod.up stores the multipart part "file1" in the files folder (--files, else a temporary
folder removed at exit) under a name holding the marker $xxx$, and replies with
http://<Host header>/doctor/files/<name>. GET of that URL, or of one rewritten to
$xxx$025_025 / $xxx$05_05 (the app's thumbnail forms), raw or with $ as %24, serves the stored
bytes unchanged (no resizing). Seed pictures named in seed.json "images" are drawn as PNGs into
the same folder at start.
"""
import argparse
import datetime
import json
import mimetypes
import os
import random
import re
import shutil
import signal
import struct
import sys
import tempfile
import threading
import uuid
import zlib
from email.message import Message
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

STORE = {}
SESSIONS = {}          # sessionid -> user_id
SMS_CODES = {}         # (phone, type) -> last code handed out
LOCK = threading.Lock()
FILES_DIR = None
VERBOSE = False
PHONE_RE = re.compile(r"^1\d{10}$")            # MyValue.phoneNo_regular_expression
PWD_RE = re.compile(r"^[a-zA-Z0-9]{4,20}$")      # MyValue.password_regular_expression
THUMB_RE = re.compile(r"\$xxx\$\d+_\d+")


class Refused(Exception):
	pass


class Request:
	def __init__(self, form, files, base, user_id):
		self.form = form        # text fields
		self.files = files      # multipart file parts: name -> (filename, bytes)
		self.base = base        # http://<Host header>
		self.user_id = user_id  # owner of the request's sessionid, if checked

	def get(self, name, default=""):
		v = self.form.get(name)
		return default if v is None else v

	def need(self, name, what):
		v = self.get(name).strip()
		if not v:
			raise Refused("缺少参数：" + what)
		return v

	def url(self, name):
		"""A stored file name becomes a URL on this server; a full URL stays as it is."""
		if not name or name.startswith("http://") or name.startswith("https://"):
			return name or ""
		return "%s/doctor/files/%s" % (self.base, name)


def ok(desc="成功", **fields):
	reply = {"status": 1, "desc": desc}
	reply.update(fields)
	return reply


def now():
	return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def next_id(table, key):
	return str(max([int(r[key]) for r in STORE[table] if str(r[key]).isdigit()] + [0]) + 1)


def find(table, key, value, what):
	for r in STORE[table]:
		if r[key] == value:
			return r
	raise Refused(what + "不存在")


def doctor(uid):
	return find("doctors", "user_id", uid, "医生用户")


def person_name(uid):
	for d in STORE["doctors"]:
		if d["user_id"] == uid:
			return d["user_name"]
	for p in STORE["patients"]:
		if p["user_id"] == uid:
			return p["user_nick"]
	raise Refused("用户不存在")


def patient(uid):
	for p in STORE["patients"]:
		if p["user_id"] == uid:
			return p
	return {"user_id": uid, "user_nick": "", "photo": ""}


def depart_name(depart_id):
	for d in STORE["departments"]:
		if d["hospital_depart_id"] == depart_id:
			return d["depart_name"]
	return ""


def int_field(req, name, what, allowed=None):
	v = req.need(name, what)
	if not v.isdigit() or (allowed is not None and int(v) not in allowed):
		raise Refused(what + "取值不正确")
	return int(v)


def fee_field(req, name, what):
	v = req.need(name, what)
	try:
		if float(v) < 0:
			raise ValueError
	except ValueError:
		raise Refused(what + "格式不正确")
	return v


def mark_push_read(user_id, src_type, message_id):
	for p in STORE["push_records"]:
		if p["to_user_id"] == user_id and p["msg_src_type"] == src_type and p["message_id"] == message_id:
			p["read"] = True


# ---------------------------------------------------------------- accounts and profile

def doctor_fields(req, d, sessionid):
	return {
		"user_id": d["user_id"], "user_name": d["user_name"], "user_phone": d["user_phone"],
		"sex": d["sex"], "age": d["age"], "sessionid": sessionid, "photo": req.url(d["photo"]),
		"comment_fee": d["comment_fee"], "phone_comment_fee": d["phone_comment_fee"],
		"user_code": d["user_code"], "hospital_depart_id": d["hospital_depart_id"],
		"depart_name": depart_name(d["hospital_depart_id"]), "doctor_subject": d["doctor_subject"],
		"work_status": d["work_status"], "phone_line": d["phone_line"],
		"join_one_coin": d["join_one_coin"], "doctor_type": d["doctor_type"],
	}


def phone_taken(phone):
	return any(d["user_login_name"] == phone or d["user_phone"] == phone for d in STORE["doctors"])


def h_sms_code(req):
	phone = req.need("user_phone", "手机号码")
	kind = req.need("type", "验证码类型")
	if not PHONE_RE.match(phone):
		raise Refused("手机号码格式不正确")
	if kind not in ("1", "2"):
		raise Refused("验证码类型不正确")
	if kind == "1" and phone_taken(phone):
		raise Refused("该手机号已注册")
	if kind == "2" and not any(d["user_login_name"] == phone for d in STORE["doctors"]):
		raise Refused("该手机号未注册")
	code = "%06d" % random.randint(0, 999999)
	SMS_CODES[(phone, kind)] = code
	return ok("验证码已发送", code=code)


def h_agreement(req):
	kind = req.get("type", "2")
	rows = [{"type": a["type"], "content": a["content"]} for a in STORE["agreements"] if a["type"] == kind]
	if not rows:
		raise Refused("暂无注册协议")
	return ok(rows=rows)


def h_register(req):
	login = req.need("user_login_name", "登录账号")
	pwd = req.need("user_login_pwd", "密码")
	phone = req.get("user_phone").strip() or login
	if not PWD_RE.match(pwd):
		raise Refused("密码须为4-20位字母或数字")
	if any(d["user_login_name"] == login for d in STORE["doctors"]):
		raise Refused("该账号已注册")
	if phone_taken(phone):
		raise Refused("该手机号已注册")
	depart = req.need("hospital_depart_id", "科室")
	if find("departments", "hospital_depart_id", depart, "科室")["status"] != "1":
		raise Refused("该科室暂未开放")
	uid = next_id("doctors", "user_id")
	d = {"user_id": uid, "user_login_name": login, "user_login_pwd": pwd,
		"user_name": req.need("user_name", "姓名"), "user_phone": phone,
		"sex": int(req.get("sex", "0")) if req.get("sex", "0").isdigit() else 0,
		"age": int(req.get("age", "0")) if req.get("age", "0").isdigit() else 0,
		"photo": req.get("photo"), "comment_fee": req.get("comment_fee") or "0",
		"phone_comment_fee": req.get("phone_comment_fee") or "0", "user_code": "doc" + uid,
		"hospital_depart_id": depart, "doctor_subject": "", "work_status": 0, "phone_line": 0,
		"join_one_coin": 0, "doctor_type": int(req.get("doctor_type", "2")) if req.get("doctor_type", "2").isdigit() else 2,
		"ali_pay_card": "", "doctor_desc": ""}
	for k in ("pract_card", "pract_pic", "quality_card", "quality_pic", "identity_card", "identity_pic"):
		d[k] = req.get(k)
	STORE["doctors"].append(d)
	return ok("注册成功", user_id=uid)


def h_reset_pwd(req):
	login = req.need("user_login_name", "登录账号")
	pwd = req.need("new_login_pwd", "新密码")
	d = find("doctors", "user_login_name", login, "账号")
	if not PWD_RE.match(pwd):
		raise Refused("密码须为4-20位字母或数字")
	d["user_login_pwd"] = pwd
	return ok("密码已重置")


def h_login(req):
	login = req.need("user_login_name", "登录账号")
	pwd = req.need("user_login_pwd", "密码")
	d = find("doctors", "user_login_name", login, "账号")
	if d["user_login_pwd"] != pwd:
		raise Refused("密码错误")
	sid = uuid.uuid4().hex
	SESSIONS[sid] = d["user_id"]
	return ok("登录成功", resultInfos=doctor_fields(req, d, sid))


def h_improve_info(req):
	d = doctor(req.need("user_id", "用户"))
	if req.get("comment_fee").strip():
		d["comment_fee"] = fee_field(req, "comment_fee", "咨询费用")
	for k in ("doctor_subject", "ali_pay_card", "doctor_desc", "photo"):
		if k in req.form:
			d[k] = req.form[k]
	return ok("资料已保存")


def h_doctor_info(req):
	d = doctor(req.need("user_id", "用户"))
	row = doctor_fields(req, d, req.get("sessionid"))
	count = sum(1 for c in STORE["conversations"] if c["doctor_id"] == d["user_id"])
	count += sum(1 for c in STORE["phone_conversations"] if c["doctor_id"] == d["user_id"])
	row.update(ali_pay_card=d["ali_pay_card"], doctor_desc=d["doctor_desc"], comment_count=str(count))
	return ok(rows=[row])


def h_master_up(req):
	doctor(req.need("user_id", "用户"))["work_status"] = 1
	return ok("已上线")


def h_master_down(req):
	doctor(req.need("user_id", "用户"))["work_status"] = 0
	return ok("已下线")


def h_phone_line(req):
	d = doctor(req.need("user_id", "用户"))
	d["phone_line"] = int_field(req, "phone_line", "电话状态", (0, 1))
	return ok("电话状态已设置")


def h_get_comment_fee(req):
	return ok(comment_fee=doctor(req.need("user_id", "用户"))["comment_fee"])


def h_set_comment_fee(req):
	d = doctor(req.need("user_id", "用户"))
	d["comment_fee"] = fee_field(req, "comment_fee", "咨询费用")
	return ok("咨询费用已保存")


def h_get_phone_fee(req):
	return ok(phone_comment_fee=doctor(req.need("user_id", "用户"))["phone_comment_fee"])


def h_set_phone_fee(req):
	d = doctor(req.need("user_id", "用户"))
	d["phone_comment_fee"] = fee_field(req, "phone_comment_fee", "电话咨询费用")
	return ok("电话咨询费用已保存")


def h_join_one_coin(req):
	d = doctor(req.need("user_id", "用户"))
	if d["join_one_coin"] != 1:
		d["fee_before_one_coin"] = d["comment_fee"]
	d["join_one_coin"] = 1
	d["comment_fee"] = "1"
	return ok("已参加一元义诊")


def h_exit_one_coin(req):
	d = doctor(req.need("user_id", "用户"))
	if d["join_one_coin"] == 1:
		d["comment_fee"] = d.pop("fee_before_one_coin", d["comment_fee"])
	d["join_one_coin"] = 0
	return ok("已退出一元义诊")


def h_departments(req):
	status = req.get("status") or "1"
	rows = [{"hospital_depart_id": d["hospital_depart_id"], "depart_name": d["depart_name"],
		"depart_icon": req.url(d["depart_icon"]), "status": d["status"], "depart_desc": d["depart_desc"]}
		for d in STORE["departments"] if d["status"] == status]
	return ok(rows=rows)


def h_version(req):
	for v in STORE["versions"]:
		if v["platform"] == req.get("platform", "android") and v["type"] == req.get("type", "2"):
			return ok(rows=[dict((k, v[k]) for k in ("version_code", "version_name", "version_path",
				"last_update_date", "version_desc"))])
	raise Refused("暂无版本信息")


def h_upload(req):
	if "file1" not in req.files:
		raise Refused("未收到上传的文件")
	filename, data = req.files["file1"]
	if not data:
		raise Refused("上传的文件为空")
	ext = os.path.splitext(filename or "")[1].lstrip(".").lower()
	if not ext.isalnum() or len(ext) > 5:
		ext = "jpg"
	name = "up%s$xxx$.%s" % (uuid.uuid4().hex[:12], ext)
	with open(os.path.join(FILES_DIR, name), "wb") as f:
		f.write(data)
	return ok("上传成功", resultMap={"message": req.url(name)})


# ---------------------------------------------------------------- text consultations

def conversation(cid):
	return find("conversations", "conversation_id", cid, "会话")


def msg_row(req, m):
	return {"id": m["id"], "type": m["content_type"], "from_user_id": m["from_user_id"],
		"to_user_id": m["to_user_id"], "time": m["send_time"],
		"content": req.url(m["content"]) if m["content_type"] == 2 else m["content"]}


def mark_read(user_id, msgs):
	for m in msgs:
		if m["to_user_id"] == user_id:
			m["read"] = True


def h_conversations(req):
	uid = doctor(req.need("user_id", "用户"))["user_id"]
	convs = sorted((c for c in STORE["conversations"] if c["doctor_id"] == uid),
		key=lambda c: c["comment_start_time"], reverse=True)
	rows = []
	for c in convs:
		p = patient(c["cs_user_id"])
		rows.append({"conversation_id": c["conversation_id"], "cs_user_id": p["user_id"],
			"photo": req.url(p["photo"]), "user_nick": p["user_nick"],
			"chart_status": c["chart_status"], "comment_start_time": c["comment_start_time"]})
	return ok(rows=rows)


def h_all_messages(req):
	c = conversation(req.need("conversation_id", "会话"))
	uid = req.need("user_id", "用户")
	if uid not in (c["doctor_id"], c["cs_user_id"]):
		raise Refused("无权查看该会话")
	msgs = sorted((m for m in STORE["messages"] if m["conversation_id"] == c["conversation_id"]),
		key=lambda m: int(m["id"]), reverse=True)
	division = req.get("divisionid").strip()
	if division and division != "0":
		if not any(m["id"] == division for m in msgs):
			raise Refused("消息不存在")
		msgs = [m for m in msgs if int(m["id"]) < int(division)]
	size = req.get("pagesize").strip()
	if size:
		if not size.isdigit():
			raise Refused("pagesize取值不正确")
		msgs = msgs[:int(size)]
	mark_read(uid, msgs)
	d = doctor(c["doctor_id"])
	p = patient(c["cs_user_id"])
	return ok(infos={
		"cs_user": {"id": p["user_id"], "nick": p["user_nick"], "head_show": req.url(p["photo"])},
		"doctor_user": {"id": d["user_id"], "name": d["user_name"], "head_show": req.url(d["photo"])},
		"msg_list": [msg_row(req, m) for m in msgs],
		"attitude_star": c["attitude_star"], "ability_star": c["ability_star"],
		"comment_msg": c["comment_msg"], "chart_status": c["chart_status"]})


def h_unread_messages(req):
	c = conversation(req.need("conversation_id", "会话"))
	uid = req.need("user_id", "用户")
	msgs = sorted((m for m in STORE["messages"] if m["conversation_id"] == c["conversation_id"]
		and m["to_user_id"] == uid and not m["read"]), key=lambda m: int(m["id"]))
	mark_read(uid, msgs)
	return ok(rows=[msg_row(req, m) for m in msgs])


def h_send_message(req):
	c = conversation(req.need("conversation_id", "会话"))
	if c["chart_status"] != 0:
		raise Refused("该咨询已结束，不能再发送消息")
	src, dst = req.need("from_user_id", "发送人"), req.need("to_user_id", "接收人")
	if {src, dst} != {c["doctor_id"], c["cs_user_id"]}:
		raise Refused("发送人或接收人不属于该会话")
	kind = int_field(req, "content_type", "消息类型", (1, 2))
	content = req.need("msg_content", "消息内容")
	m = {"id": next_id("messages", "id"), "conversation_id": c["conversation_id"], "content_type": kind,
		"from_user_id": src, "to_user_id": dst, "content": content, "send_time": now(), "read": False}
	STORE["messages"].append(m)
	STORE["push_records"].append({"push_record_id": next_id("push_records", "push_record_id"),
		"message_id": m["id"], "from_user_id": src, "to_user_id": dst, "msg_src_type": 1,
		"push_title": "%s：%s" % (person_name(src), content if kind == 1 else "[图片]"),
		"create_date": m["send_time"], "conversation_id": c["conversation_id"], "read": False})
	return ok("发送成功", message_id=m["id"])


def h_close_conversation(req):
	c = conversation(req.need("conversation_id", "会话"))
	if c["chart_status"] != 0:
		raise Refused("该咨询已结束")
	c["chart_status"] = 1
	return ok("咨询已关闭")


def h_evaluation(req):
	c = conversation(req.need("conversation_id", "会话"))
	if c["is_eval"] != 1:
		return ok(is_eval=0)
	return ok(is_eval=1, comment_date=c["comment_date"], comment_msg=c["comment_msg"],
		attitude_star=c["attitude_star"], ability_star=c["ability_star"])


# ---------------------------------------------------------------- phone consultations

def h_phone_conversations(req):
	uid = doctor(req.need("user_id", "用户"))["user_id"]
	convs = sorted((c for c in STORE["phone_conversations"] if c["doctor_id"] == uid),
		key=lambda c: c["pay_time"], reverse=True)
	rows = []
	for c in convs:
		p = patient(c["cs_user_id"])
		row = dict((k, c[k]) for k in ("phone_conversation_id", "consume_no", "doctor_cfg_time",
			"phone_start_time", "remain_time", "pay_time", "chart_status", "is_eval", "cs_user_id"))
		row.update(photo=req.url(p["photo"]), user_nick=p["user_nick"])
		if c["is_eval"] == 1:
			row.update(comment_msg=c["comment_msg"], attitude_star=c["attitude_star"],
				ability_star=c["ability_star"])
		rows.append(row)
	return ok(rows=rows)


def h_set_phone_time(req):
	c = find("phone_conversations", "phone_conversation_id",
		req.need("phone_conversation_id", "电话咨询"), "电话咨询")
	if c["chart_status"] != 0:
		raise Refused("该电话咨询已结束")
	c["doctor_cfg_time"] = req.need("doctor_cfg_time", "预约时间")
	return ok("预约时间已设置")


# ---------------------------------------------------------------- messages (push records)

def h_push_records(req):
	uid = req.need("user_id", "用户")
	person_name(uid)
	recs = sorted((p for p in STORE["push_records"] if p["to_user_id"] == uid and not p["read"]),
		key=lambda p: (p["create_date"], int(p["push_record_id"])), reverse=True)
	return ok(rows=[dict((k, p[k]) for k in ("push_record_id", "message_id", "from_user_id",
		"to_user_id", "msg_src_type", "push_title", "create_date", "conversation_id")) for p in recs])


def h_chat_item(req):
	m = find("messages", "id", req.need("message_id", "消息"), "消息")
	mark_push_read(req.user_id, 1, m["id"])
	return ok(rows=[{"message_id": m["id"], "conversation_id": m["conversation_id"],
		"content_type": m["content_type"], "from_user_id": m["from_user_id"],
		"to_user_id": m["to_user_id"], "send_time": m["send_time"],
		"msg_content": req.url(m["content"]) if m["content_type"] == 2 else m["content"]}])


def h_family_item(req):
	f = find("family_requests", "family_id", req.need("message_id", "消息"), "家庭医生申请")
	mark_push_read(req.user_id, 2, f["family_id"])
	return ok(rows=[{"family_id": f["family_id"], "msg_content": f["msg_content"]}])


def h_dispute_item(req):
	d = find("disputes", "dispute_id", req.need("message_id", "消息"), "投诉记录")
	mark_push_read(req.user_id, 3, d["dispute_id"])
	return ok(rows=[dict((k, d[k]) for k in ("dispute_id", "user_id", "dispute_content", "dispute_time",
		"is_reply", "reply_content", "reply_date", "reply_user_id", "status"))])


def h_news_item(req):
	n = find("news", "message_id", req.need("message_id", "消息"), "新闻")
	mark_push_read(req.user_id, 4, n["message_id"])
	return ok(rows=[dict((k, n[k]) for k in ("from_user_id", "message_id", "title", "msg_content"))])


# ---------------------------------------------------------------- income, complaints, visit hours

def h_income(req):
	uid = doctor(req.need("doctor_user_id", "医生"))["user_id"]
	rows = sorted((r for r in STORE["income"] if r["doctor_user_id"] == uid),
		key=lambda r: r["create_date"], reverse=True)
	return ok(rows=[dict((k, r[k]) for k in ("consume_title", "comment_fee", "create_date", "settle_status"))
		for r in rows])


def h_complaint(req):
	uid = req.need("user_id", "用户")
	person_name(uid)
	text = req.need("dispute_content", "投诉内容")
	STORE["disputes"].append({"dispute_id": next_id("disputes", "dispute_id"), "user_id": uid,
		"dispute_content": text, "dispute_time": now(), "is_reply": "0", "reply_content": "",
		"reply_date": "", "reply_user_id": "", "status": "0"})
	return ok("投诉已提交")


def day_key(req):
	"""'yyyy-M-d' (zero padding allowed) -> 'yyyy-M-d'."""
	day = req.need("day", "日期")
	try:
		d = datetime.datetime.strptime(day, "%Y-%m-%d")
	except ValueError:
		raise Refused("日期格式不正确")
	return "%d-%d-%d" % (d.year, d.month, d.day)


def h_set_visit_time(req):
	uid = doctor(req.need("user_id", "用户"))["user_id"]
	day = day_key(req)
	parts = [p.strip() for p in req.get("day_time").split(",") if p.strip()]
	if not all(p.isdigit() and 0 <= int(p) <= 23 for p in parts):
		raise Refused("出诊时间格式不正确")
	hours = ",".join(str(h) for h in sorted(set(int(p) for p in parts)))
	vt = STORE["visit_times"].setdefault(uid, {"all": "", "days": {}})
	is_all = req.need("is_all", "设置范围")
	if is_all == "1":
		vt["days"][day] = hours
	elif is_all == "2":
		vt["all"] = hours
		vt["days"].pop(day, None)
	else:
		raise Refused("设置范围取值不正确")
	return ok("出诊时间已保存")


def h_get_visit_time(req):
	uid = doctor(req.need("user_id", "用户"))["user_id"]
	vt = STORE["visit_times"].get(uid, {"all": "", "days": {}})
	day = day_key(req)
	return ok(day_time=vt["days"][day] if day in vt["days"] else vt["all"])


# ---------------------------------------------------------------- dispatch

ROUTES = {  # path under /doctor/ -> (handler, checks sessionid)
	"getPhoneCheckCodByDoctor.action": (h_sms_code, False),
	"getRegisterAgreeList.action": (h_agreement, False),
	"registerToDoctorUser.action": (h_register, False),
	"resetLoginPwd.action": (h_reset_pwd, False),
	"appDoctorLoginToSystem.action": (h_login, False),
	"improveDoctorUserInfos.action": (h_improve_info, True),
	"getDoctorUserInfosByDoctor.action": (h_doctor_info, True),
	"masterUp.action": (h_master_up, True),
	"masterDown.action": (h_master_down, True),
	"setPhoneOOlineByDoctor.action": (h_phone_line, True),
	"getDoctorUserCommentValue.action": (h_get_comment_fee, True),
	"saveDoctorUserCommentFeeValue.action": (h_set_comment_fee, True),
	"getPhoneCommentFeeByDoctor.action": (h_get_phone_fee, True),
	"setPhoneCommentFeeByDoctor.action": (h_set_phone_fee, True),
	"joinOneCoinActive.action": (h_join_one_coin, True),
	"exitOneCoinActive.action": (h_exit_one_coin, True),
	"getHospitalDepartList.action": (h_departments, False),
	"getBestNewVersionList.action": (h_version, False),
	"fileuplaod.up": (h_upload, False),
	"getCommentSessionListByDoctor.action": (h_conversations, True),
	"getPhoneCommnetSessionListByDoctor.action": (h_phone_conversations, True),
	"setCallPhoneConversationTimeByDoctor.action": (h_set_phone_time, True),
	"getCurConversationAllChartMsgList.action": (h_all_messages, True),
	"getCurConversationAllNoReadChartMsgList.action": (h_unread_messages, True),
	"sendMessageForChart.action": (h_send_message, False),
	"closeCommentSession.action": (h_close_conversation, True),
	"getCurCommentSessionEval.action": (h_evaluation, False),
	"getPushRecordListNotReadByUser.action": (h_push_records, True),
	"getCurrentChartMsgItem.action": (h_chat_item, True),
	"getFamilyApplyMsgItem.action": (h_family_item, True),
	"getReplyDisputePushMsgItem.action": (h_dispute_item, True),
	"getImmediatePushRecordByUser.action": (h_news_item, True),
	"getDoctorMoneyList.action": (h_income, True),
	"saveOrUpdateDisputeRecordInfos.action": (h_complaint, False),
	"modifyVisitTimeByDoctor.action": (h_set_visit_time, True),
	"getCurDayVisitTimeByDoctor.action": (h_get_visit_time, True),
}


def parse_multipart(content_type, body):
	"""multipart/form-data -> (text fields, {name: (filename, bytes)})."""
	head = Message()
	head["Content-Type"] = content_type
	boundary = head.get_param("boundary")
	form, files = {}, {}
	if not boundary:
		return form, files
	for section in body.split(b"--" + boundary.encode("latin-1"))[1:]:
		if section.startswith(b"--"):
			break
		headers, _, data = section[2:].partition(b"\r\n\r\n")
		if data.endswith(b"\r\n"):
			data = data[:-2]
		part = Message()
		for line in headers.decode("utf-8", "replace").split("\r\n"):
			if ":" in line:
				k, v = line.split(":", 1)
				part[k.strip()] = v.strip()
		name = part.get_param("name", header="content-disposition")
		filename = part.get_param("filename", header="content-disposition")
		if name is None:
			continue
		if filename is None:
			form[name] = data.decode("utf-8", "replace")
		else:
			files[name] = (str(filename), data)
	return form, files


class Handler(BaseHTTPRequestHandler):
	server_version = "JiankangStandIn/1.0"

	def log_message(self, fmt, *args):
		if VERBOSE:
			sys.stderr.write("%s - %s\n" % (self.address_string(), fmt % args))

	def send(self, code, body, ctype):
		self.send_response(code)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		if self.command != "HEAD":
			self.wfile.write(body)

	def send_json(self, code, obj):
		self.send(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json;charset=UTF-8")

	def read_body(self):
		if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
			body = b""
			while True:
				size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
				if size == 0:
					while self.rfile.readline() not in (b"\r\n", b"\n", b""):
						pass
					return body
				body += self.rfile.read(size)
				self.rfile.readline()
		return self.rfile.read(int(self.headers.get("Content-Length") or 0))

	def do_POST(self):
		url = urlsplit(self.path)
		name = url.path[len("/doctor/"):] if url.path.startswith("/doctor/") else None
		body = self.read_body()
		if name not in ROUTES:
			return self.send_json(404, {"status": 0, "desc": "接口不存在：" + url.path})
		handler, checks_session = ROUTES[name]
		ctype = self.headers.get("Content-Type", "")
		files = {}
		if ctype.lower().startswith("multipart/form-data"):
			form, files = parse_multipart(ctype, body)
		else:
			form = dict(parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True))
		for k, v in parse_qsl(url.query, keep_blank_values=True):
			form.setdefault(k, v)
		base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1])
		with LOCK:
			try:
				user_id = SESSIONS.get(form.get("sessionid") or "")
				if checks_session and user_id is None:
					raise Refused("登录已失效，请重新登录")
				reply = handler(Request(form, files, base, user_id))
			except Refused as e:
				reply = {"status": 0, "desc": str(e)}
		if VERBOSE:
			sys.stderr.write("%s %s -> %s\n" % (name, form, json.dumps(reply, ensure_ascii=False)[:300]))
		self.send_json(200, reply)

	def do_GET(self):
		path = unquote(urlsplit(self.path).path)
		prefix = "/doctor/files/"
		name = THUMB_RE.sub("$xxx$", path[len(prefix):]) if path.startswith(prefix) else ""
		full = os.path.join(FILES_DIR, name)
		if not name or "/" in name or "\\" in name or name.startswith(".") or not os.path.isfile(full):
			return self.send(404, "没有这个文件".encode("utf-8"), "text/plain;charset=UTF-8")
		with open(full, "rb") as f:
			data = f.read()
		self.send(200, data, mimetypes.guess_type(name)[0] or "application/octet-stream")

	do_HEAD = do_GET


def png(width, height, color1, color2):
	"""A small checkered PNG in two colours ('#rrggbb')."""
	c1, c2 = (bytes.fromhex(c.lstrip("#")) for c in (color1, color2))
	rows = b"".join(b"\x00" + b"".join(c2 if (x // 8 + y // 8) % 2 else c1 for x in range(width))
		for y in range(height))

	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def main():
	global FILES_DIR, VERBOSE
	ap = argparse.ArgumentParser(description="Stand-in for the app's backend (127.0.0.1 only).")
	ap.add_argument("--port", type=int, required=True, help="port to listen on; 0 picks a free one")
	ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
	ap.add_argument("--files", help="folder for uploaded and seed pictures (default: a temporary folder)")
	ap.add_argument("--verbose", action="store_true", help="log requests and replies to stderr")
	args = ap.parse_args()
	VERBOSE = args.verbose
	with open(args.seed, encoding="utf-8") as f:
		STORE.update(json.load(f))
	STORE.pop("_comment", None)
	temp = args.files is None
	FILES_DIR = tempfile.mkdtemp(prefix="jiankang-backend-") if temp else args.files
	os.makedirs(FILES_DIR, exist_ok=True)
	for img in STORE.pop("images", []):
		with open(os.path.join(FILES_DIR, img["name"]), "wb") as f:
			f.write(png(img["size"][0], img["size"][1], *img["colors"]))
	server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
	server.daemon_threads = True
	signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
	print("PORT %d" % server.server_address[1], flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass
	finally:
		server.server_close()
		if temp:
			shutil.rmtree(FILES_DIR, ignore_errors=True)


if __name__ == "__main__":
	main()
