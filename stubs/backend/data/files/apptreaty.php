<html><head><meta charset="utf-8"><title>用户协议</title></head><body><h1>用户协议</h1><p>雪博会用户协议页面。</p></body></html>
