#!/usr/bin/env python3
"""Writes the game's data and blank placeholder art and music into src/main/resources.
Run from the project root: python3 tools/mkdata.py (its output is committed)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(path, w, h, rgb, frame=0, colours=()):
    """A blank placeholder, w x h, of one flat colour; with colours, frames frame px wide each
    get one of them, so tiles can be told apart."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    row = b''.join(bytes(colours[x // frame] if colours else rgb) for x in range(w))
    raw = (b'\0' + row) * h
    put(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(path):
    """A blank placeholder: two seconds with no notes."""
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    put(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def s(text):
    """GameUtils.readString: a length byte (255: a low-byte-first 16-bit length follows), UTF-8."""
    if text is None:
        return b'\0'
    b = text.encode('utf-8')
    return (bytes([len(b)]) if len(b) < 255 else b'\xff' + struct.pack('<H', len(b))) + b


def shorts(values):
    return s(' '.join(str(v) for v in values) + ';' if values else None)


i32 = lambda v: struct.pack('>i', v)

# /event.bin: flags {id: (toggles, script)}
FLAGS = {
    0: (False, 'aplayer 1;aplayer 2;splayer 1;money 100;item 1 3;scene 1 7 7 2;stage 4 0;playsound 3 0;'
               'say 0 新的旅程开始了。;'),
    1: (False, 'say 1 拿着这把剑，再学个治疗术吧。;equip 10 1;magic 1 21;'),
    2: (False, None),
    3: (True, None),
}
put('event.bin', i32(len(FLAGS)) + b''.join(
    i32(k) + bytes([0, 1 if t else 0]) + s(d) for k, (t, d) in sorted(FLAGS.items())))

# /property.bin: fighters {id: (name, [portrait, job, growth], 12 stats, actions, drops)}
GROUPS = {
    1: ('阿强', [0, 1, 0], [1, 0, 80, 80, 10, 10, 12, 6, 4, 4, 8, 0], [0, 0, 0], None),
    2: ('小雪', [1, 2, 1], [1, 0, 50, 50, 30, 30, 6, 4, 12, 8, 6, 0], [21, 24, 0, 0], None),
    3: ('阿飞', [2, 3, 2], [1, 0, 65, 65, 0, 0, 10, 5, 2, 3, 12, 0], None, None),
    11: ('史莱姆', [0, 0, 0], [1, 8, 30, 30, 0, 0, 8, 2, 0, 2, 5, 10], [0], [1, 50]),
    12: ('蝙蝠', [0, 0, 0], [2, 12, 40, 40, 20, 20, 10, 3, 6, 3, 9, 15], [0, 24], [7, 30]),
    13: ('狼王', [0, 0, 0], [5, 60, 150, 150, 30, 30, 16, 6, 8, 5, 8, 100], [0, 0, 25], [10, 100]),
}
put('property.bin', i32(len(GROUPS)) + b''.join(
    i32(k) + s(n) + shorts(v) + shorts(st) + shorts(a) + shorts(d) for k, (n, v, st, a, d) in sorted(GROUPS.items())))

# /item.bin: {id: (kind, name, desc, price, [icon, job, mp cost], effects {stat, amount, ...})}
ITEMS = {
    1: (0, '药草', '恢复一人50生命', 10, [0, 0, 0], [3, 50]),
    2: (1, '大药草', '恢复全体40生命', 40, [0, 0, 0], [3, 40]),
    3: (2, '还魂草', '复活一人', 60, [0, 0, 0], [3, 30]),
    4: (3, '圣水', '复活全体', 150, [0, 0, 0], [3, 20]),
    5: (4, '火药', '伤害一个敌人', 20, [1, 0, 0], [3, 40]),
    6: (5, '炸弹', '伤害全体敌人', 50, [1, 0, 0], [3, 25]),
    7: (0, '魔力水', '恢复一人20魔法', 30, [0, 0, 0], [5, 20]),
    10: (10, '铁剑', '战士的武器', 80, [2, 1, 0], [6, 8]),
    11: (10, '木杖', '法师的武器', 60, [2, 2, 0], [8, 6]),
    12: (11, '皮帽', '头盔', 30, [2, 0, 0], [7, 2]),
    13: (12, '皮甲', '铠甲', 50, [2, 0, 0], [7, 5]),
    14: (13, '皮手套', '手部', 25, [2, 0, 0], [6, 2]),
    15: (14, '护身符', '经验加倍', 120, [2, 0, 0], [9, 3, 50, 1]),
    20: (30, '钥匙', '一把旧钥匙', 0, [3, 0, 0], None),
    21: (20, '治疗术', '恢复一人40生命', 0, [3, 0, 5], [3, 40]),
    22: (21, '群疗术', '恢复全体30生命', 0, [3, 0, 12], [3, 30]),
    23: (22, '复活术', '复活一人', 0, [3, 0, 15], [3, 40]),
    24: (24, '火球术', '伤害一个敌人', 0, [3, 0, 6], [3, 30]),
    25: (25, '雷暴', '伤害全体敌人', 0, [3, 0, 14], [3, 20]),
}
put('item.bin', i32(len(ITEMS)) + b''.join(
    i32(k) + bytes([kd]) + s(n) + s(d) + struct.pack('>h', p) + shorts(c) + shorts(e)
    for k, (kd, n, d, p, c, e) in sorted(ITEMS.items())))

put('help.bin', b''.join(struct.pack('>H', len(t.encode('utf-8'))) + t.encode('utf-8') for t in (
    '方向键移动，确定键调查和确认，软键打开菜单和取消。',
    '方向键移动，确定键调查和确认，软键打开菜单和取消。在地图上按软键打开菜单，可以查看属性、装备、使用物品和存档。')))

# Blank art: (path, width, height, colour)
ART = [
    ('logo1.png', 120, 60, (200, 200, 200)), ('logo3.png', 120, 60, (160, 160, 200)),
    ('wait.png', 176, 208, (20, 30, 80)), ('wait_s.png', 80, 16, (230, 230, 230)),
    ('logoback.png', 176, 208, (30, 50, 100)), ('menu.png', 80, 102, (60, 90, 150)),
    ('system/0.png', 176, 70, (60, 40, 20)), ('system/1.png', 8, 18, (200, 60, 60)),
    ('system/2.png', 104, 15, (90, 90, 90)), ('system/3.png', 104, 15, (220, 200, 60)),
    ('system/4.png', 90, 30, (180, 140, 100)), ('system/5.png', 55, 7, (240, 240, 240)),
    ('system/6.png', 192, 16, (255, 120, 0)), ('system/7.png', 192, 16, (120, 200, 255)),
    ('system/8.png', 16, 16, (128, 128, 128)), ('system/9.png', 8, 8, (255, 255, 0)),
    ('system/10.png', 48, 12, (100, 200, 100)), ('system/11.png', 96, 12, (250, 250, 250)),
    ('system/12.png', 12, 12, (255, 215, 0)), ('system/13.png', 12, 12, (80, 80, 255)),
    ('system/14.png', 112, 52, (40, 70, 120)), ('system/15.png', 48, 60, (40, 70, 120)),
    ('system/16.png', 75, 13, (150, 100, 50)), ('system/17.png', 48, 24, (200, 170, 140)),
]
for path, w, h, c in ART:
    png(path, w, h, c)
for n in range(4):
    midi('%d.mid' % n)


def grid(rows):
    return [c for r in rows for c in r]


def mapfile(n, w, h, base, overlay, detail, anims=()):
    """/mapdata/N.map: size, version (3 with an overlay), layers, tile animations."""
    put('mapdata/%d.map' % n, struct.pack('>iib', w, h, 3 if overlay else 2)
        + bytes(v & 0xff for v in base + (overlay or []) + detail)
        + bytes([len(anims)]) + b''.join(bytes([len(a) - 1] + a) for a in anims))


def sprite(index, name, x, y, direction, spec, sheet, behavior, script, story=None, speed=1, ticks=1):
    return (bytes([index]) + s(name) + struct.pack('>hh', x, y) + bytes([direction, 0, speed, ticks])
            + s(spec) + s(str(sheet)) + s(behavior) + s(story) + b'\0' + s(script))


def scene(n, mappic, mapdata, fights, can_save, triggers, script, sprites):
    """/scene/N.sce as MapScene.loadScene reads it."""
    put('scene/%d.sce' % n, bytes([mappic, mapdata]) + shorts(fights) + bytes([can_save]) + s(triggers)
        + s(script) + i32(len(sprites)) + b''.join(sprites))


# Tiles of mappic 1: 1 grass, 2 tree, 3 path, 4 wall, 5 and 6 water, 7 roof
png('mappic/1.png', 128, 16, None, 16, [(0, 0, 0), (60, 160, 60), (20, 90, 20), (190, 170, 110),
                                        (140, 120, 100), (40, 80, 200), (70, 120, 230), (160, 50, 40)])
W, H = 16, 16
base = [[2 if x in (0, W - 1) or y in (0, H - 1) else 1 for x in range(W)] for y in range(H)]
over = [[0] * W for y in range(H)]
for x in range(1, W - 1):
    base[8][x] = 3
for y in (2, 3):
    base[y][2] = base[y][3] = 4
    base[y][11] = base[y][12] = -1
over[1][2] = over[1][3] = 7
base[8][W - 1] = 3
detail = [[0 if t in (1, 3) else 1 for t in r] for r in base]
mapfile(1, W, H, grid(base), grid(over), grid(detail), [[4, 5, 6]])
W, H = 10, 8
base = [[2 if x in (0, W - 1) or y in (0, H - 1) else 3 for x in range(W)] for y in range(H)]
base[3][0] = 3
mapfile(2, W, H, grid(base), None, grid([[0 if t == 3 else 1 for t in r] for r in base]))
mapfile(9, 11, 13, [1] * 143, None, [0] * 143)

scene(1, 1, 1, None, 1, '15,8/#scene 2 1 3 1;$'
      '3,6/#info 石碑：勇者之村;if item[20,1];say 0 钥匙打开了暗门。;item 20 -1;map 0 0 5 3;map 2 0 5 0;map 1 2 1 0;end;$'
      '13,4/#say 0 前面是水。;backward 0;$', None, [
    sprite(1, '村长', 5, 4, 2, '4*1*1', 2, 'still',
           'say 1 你好，年轻人。外面很危险。;choose 1 要听我讲故事吗？ 好|不;if choice=0;say 1 从前有一只狼王……;trigger 1;end;'),
    sprite(2, '小孩', 9, 10, 2, '4*2*3', 3, 'auto',
           'if event[2];say 2 钥匙已经给你了。;halt;end;say 2 一起玩吧！给你钥匙。;item 20 1;trigger 2;', ticks=2),
    sprite(3, '卫兵', 6, 12, 1, '4*2*3', 4, 'serial',
           'cserial 1 1,3/3,3/;scenter 3;sserial 3 1;scenter 0;say 3 巡逻完毕。;', ticks=2),
    sprite(4, '商人', 12, 6, 2, '4*1*1', 5, 'still', 'say 4 欢迎光临！;shop 0 1 2 3 5 7 10 11 12 13 14 15;'),
    sprite(5, '收购商', 12, 10, 2, '4*1*1', 6, 'still', 'say 5 我收购各种东西。;shop 1;'),
    sprite(6, '老人', 2, 5, 2, '4*1*1', 2, 'still',
           'choose 6 住一晚吗？10金 住|不;if choice=0;if money>9;money -10;effect 4;state -1 -1;say 6 休息好了。;end;'
           'if money<10;say 6 钱不够。;end;end;'),
    sprite(7, '魔法师', 9, 4, 2, '4*1*1', 5, 'still',
           'say 7 我来变个戏法。;cevent 2 say,9,我是幻影。/;csprite 9 幻影 8 5 2 0 1 1 4*2*3 3 auto -1 0 2;delay 30;'
           'control 9 still;msprite 9 8 6 2;setSprite 9 0;delay 20;setSprite 9 1;delay 20;dsprite 9;say 7 戏法结束。;'),
    sprite(8, '变身师', 13, 12, 2, '4*1*1', 6, 'still',
           'say 8 换个样子吧。;splayer 2;sanimation 4*1*1;say 8 再换回来。;splayer 1;setAnimation 4*2*4;'),
    sprite(10, '阿飞', 2, 11, 2, '4*1*1', 2, 'still',
           'if event[3];say 10 我要走了。;dplayer 3;trigger 3;halt;end;say 10 让我加入吧。;aplayer 3;trigger 3;'),
    sprite(11, '书记', 4, 13, 2, '4*1*1', 5, 'still',
           'choose 11 要记录吗？ 记录|读取|重来;if choice=0;save 1;say 11 记录好了。;end;if choice=1;load 1;end;'
           'if choice=2;reset;end;'),
    sprite(12, '乐师', 10, 13, 2, '4*1*1', 6, 'still', 'choose 12 听音乐吗？ 听|停;if choice=0;playsound 3 0;end;'
           'if choice=1;stopsound;end;'),
])
scene(2, 1, 2, [9, 11, 50, 12, 40, 13, 10], 0, '0,3/#scene 1 14 8 3;$', 'effect 1;', [
    sprite(1, '狼王', 6, 3, 3, '4*1*1', 5, 'still', 'say 1 吼！;fight 2 1 9 1 13;if result=1;say 1 我输了……;dsprite 1;say 0 村子得救了！;stage 0 2;end;'),
])
for n, spec, c in ((1, (64, 96), (230, 60, 60)), (2, (16, 96), (120, 80, 40)), (3, (48, 96), (250, 200, 80)),
                   (4, (48, 96), (100, 100, 120)), (5, (16, 96), (200, 120, 200)), (6, (16, 96), (80, 200, 200))):
    png('sprite/%d.png' % n, spec[0], spec[1], c)
for n in (1, 2, 3):
    png('fighter/%d.png' % n, 168, 24, (220, 80 * n % 255, 60))
for n in (11, 12, 13):
    png('fighter/%d.png' % n, 30, 30, (60 * (n - 10), 200, 120))
