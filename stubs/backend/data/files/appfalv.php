<html><head><meta charset="utf-8"><title>隐私政策</title></head><body><h1>隐私政策</h1><p>雪博会隐私政策页面。</p></body></html>
