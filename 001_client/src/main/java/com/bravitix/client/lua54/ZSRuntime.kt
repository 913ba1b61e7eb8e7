/*
 * Holds a zScript interpreter written in Lua as a single Kotlin string constant, so a Lua host has
 * to run it. When run, the chunk builds a global ZS table. ZS.run splits a body into commands on
 * top-level semicolons and newlines and caches that split per body string. runCmds then sends
 * plain lines through the global send() and dispatches #-commands to handlers, matching unknown
 * keywords by a unique prefix. Handlers evaluate values with a recursive-descent expression
 * parser; if the parser cannot read the input to its end, the input is expanded as
 * @var/%param/%func text instead. Variable and class changes are saved through mud._zsPersist and
 * read back by _zsRestore.
 */
package com.bravitix.client.lua54

/**
 * zScript — the zMUD/CMUD scripting language, interpreted in Lua.
 *
 * Bodies imported from CMUD packages stay zScript; triggers and aliases
 * hand them to ZS.run, and commands send through the global send() that
 * the cksafe layer already wraps.
 */
object ZSRuntime {
    /**
     * The chunk begins with "ZS = ZS or {}" and does the same for each table, so running it again
     * keeps existing variables, class flags, cached splits and warned keys. #CASE picks branch
     * ((n-1) % count)+1 when n ≥ 1. With two branches, n=3 gives branch 1, and any n of 0 or less
     * also gives branch 1. "#WAIT 500" ends the current list and schedules the remaining commands
     * 0.5 s later through tempTimer. Without tempTimer, those remaining commands are dropped.
     * #LOOP and #WHILE stop after 1000 passes, "#3 north" repeats at most 100 times, and each
     * speedwalk step repeats at most 50.
     */
    val SOURCE: String = """
-- ── ZS: zScript (zMUD/CMUD) runtime interpreter ──
-- Bodies imported from CMUD .pkg packages stay as zScript; triggers
-- and aliases call ZS.run(body, params).  Commands gate their sends
-- through the same global send() the cksafe layer wraps.
ZS = ZS or {}
ZS.vars    = ZS.vars    or {}
ZS.classes = ZS.classes or {}
ZS._cache  = ZS._cache  or {}
ZS._warned = ZS._warned or {}

local function warnOnce(key, msg)
    if not ZS._warned[key] then
        ZS._warned[key] = true
        if mud and mud.note then mud.note("[ZS] " .. msg) end
    end
end

function ZS.clsEnabled(path)
    -- path = "Botting/Zetabot"; every segment must be enabled
    for seg in tostring(path or ""):gmatch("[^/]+") do
        if ZS.classes[seg] == false then return false end
    end
    return true
end

function ZS.num(v)
    if type(v) == "number" then return v end
    return tonumber((tostring(v or ""):gsub(",", ""))) or 0
end

local function truthy(v)
    if v == nil or v == false then return false end
    if type(v) == "number" then return v ~= 0 end
    local s = tostring(v)
    return s ~= "" and s ~= "0" and s:lower() ~= "false"
end

-- ── %functions ───────────────────────────────────────────
local funcs = {}
function funcs.ansi(args)
    -- %ansi(bright,red) → SGR escape; harmless if terminal strips it
    local codes = { reset="0", bold="1", bright="1", black="30", red="31",
        green="32", yellow="33", blue="34", magenta="35", cyan="36",
        white="37", gray="90", grey="90" }
    local out = {}
    for _, a in ipairs(args) do
        local c = codes[tostring(a):lower():gsub("%s", "")]
        if c then out[#out+1] = c end
    end
    if #out == 0 then return "" end
    return "\27[" .. table.concat(out, ";") .. "m"
end
function funcs.random(args)
    local a, b = ZS.num(args[1]), args[2] and ZS.num(args[2]) or nil
    if b then return math.random(a, b) end
    return math.random(0, a)
end
function funcs.ismember(args)
    local item, list = tostring(args[1] or ""), tostring(args[2] or "")
    for x in list:gmatch("[^|]+") do
        if x == item then return 1 end
    end
    return 0
end
function funcs.item(args)
    local list, i = tostring(args[1] or ""), ZS.num(args[2])
    local n = 0
    for x in list:gmatch("[^|]+") do
        n = n + 1
        if n == i then return x end
    end
    return ""
end
function funcs.numitems(args)
    local n = 0
    for _ in tostring(args[1] or ""):gmatch("[^|]+") do n = n + 1 end
    return n
end
function funcs.additem(args)
    local item, list = tostring(args[1] or ""), tostring(args[2] or "")
    if funcs.ismember({item, list}) == 1 then return list end
    if list == "" then return item end
    return list .. "|" .. item
end
function funcs.delitem(args)
    local item, list = tostring(args[1] or ""), tostring(args[2] or "")
    local out = {}
    for x in list:gmatch("[^|]+") do
        if x ~= item then out[#out+1] = x end
    end
    return table.concat(out, "|")
end
function funcs.float(args) return ZS.num(args[1]) end
function funcs.int(args) return math.floor(ZS.num(args[1])) end
function funcs.abs(args) return math.abs(ZS.num(args[1])) end
function funcs.eval(args) return args[1] end
function funcs.concat(args)
    local out = {}
    for _, a in ipairs(args) do out[#out+1] = tostring(a) end
    return table.concat(out)
end
function funcs.format(args)
    -- CMUD %format("&n.df", x…): & fields. Best-effort → string.format.
    local fmt = tostring(args[1] or ""):gsub("&([%d%.]*)([dfsn])", function(w, t)
        if t == "n" then t = "d" end
        return "%" .. w .. t
    end)
    local vals, kinds = {}, {}
    for t in fmt:gmatch("%%[%d%.]*([dfgs])") do kinds[#kinds+1] = t end
    for i = 2, #args do
        local a = args[i]
        if kinds[i - 1] and kinds[i - 1] ~= "s" then vals[#vals+1] = ZS.num(a)
        else vals[#vals+1] = tostring(a) end
    end
    local ok, r = pcall(string.format, fmt, table.unpack(vals))
    return ok and r or tostring(args[2] or "")
end
function funcs.word(args)
    local s, i = tostring(args[1] or ""), ZS.num(args[2])
    local n = 0
    for w in s:gmatch("%S+") do
        n = n + 1
        if n == i then return w end
    end
    return ""
end
function funcs.trim(args) return (tostring(args[1] or ""):gsub("^%s+", ""):gsub("%s+$", "")) end
function funcs.lower(args) return tostring(args[1] or ""):lower() end
function funcs.upper(args) return tostring(args[1] or ""):upper() end
function funcs.len(args) return #tostring(args[1] or "") end
function funcs.proper(args)
    return (tostring(args[1] or ""):gsub("^%a", string.upper))
end
function funcs.if_(args)  -- %if(cond,then,else)
    if truthy(args[1]) then return args[2] or "" end
    return args[3] or ""
end

-- ── expression / string scanner ──────────────────────────
-- One scanner handles both expansion ("text @var %1 %func(x)") and
-- expressions ("@a = 2 AND %1 != "x"") — expressions tokenize on top.

local evalExpr  -- fwd

local function findClose(s, i, open, close)
    local depth = 0
    while i <= #s do
        local c = s:sub(i, i)
        if c == "~" then i = i + 1
        elseif c == open then depth = depth + 1
        elseif c == close then
            depth = depth - 1
            if depth == 0 then return i end
        end
        i = i + 1
    end
    return nil
end

local function splitArgs(s)
    local args, cur, depth, i, quoted = {}, {}, 0, 1, false
    while i <= #s do
        local c = s:sub(i, i)
        if c == '"' then quoted = not quoted; cur[#cur+1] = c
        elseif quoted then cur[#cur+1] = c
        elseif c == "(" or c == "{" then depth = depth + 1; cur[#cur+1] = c
        elseif c == ")" or c == "}" then depth = depth - 1; cur[#cur+1] = c
        elseif c == "," and depth == 0 then args[#args+1] = table.concat(cur); cur = {}
        else cur[#cur+1] = c end
        i = i + 1
    end
    args[#args+1] = table.concat(cur)
    return args
end

-- Expand @vars, %params, %funcs inside a TEXT (returns string).
function ZS.expand(s, P)
    s = tostring(s or "")
    P = P or {}
    local out, i = {}, 1
    while i <= #s do
        local c = s:sub(i, i)
        if c == "~" and i < #s then
            out[#out+1] = s:sub(i + 1, i + 1); i = i + 2
        elseif c == "@" then
            local name = s:match("^[%a_][%w_%.]*", i + 1)
            if name then
                name = name:gsub("%.+$", "")  -- "@hp." ends a sentence
                local v = ZS.vars[name]
                out[#out+1] = v ~= nil and tostring(v) or ""
                i = i + 1 + #name
            else out[#out+1] = c; i = i + 1 end
        elseif c == "%" then
            local d = s:match("^%-?%d+", i + 1)
            if d then
                local n = tonumber(d)
                if n and n < 0 then out[#out+1] = tostring(P.rest or "")
                else out[#out+1] = tostring(P[n] or "") end
                i = i + 1 + #d
            else
                local fname = s:match("^[%a_][%w_]*", i + 1)
                local j = fname and (i + 1 + #fname) or nil
                if fname and s:sub(j, j) == "(" then
                    local close = findClose(s, j, "(", ")")
                    if close then
                        local raw = s:sub(j + 1, close - 1)
                        local fn = funcs[fname] or funcs[fname .. "_"]
                        if fn then
                            local args = {}
                            for _, a in ipairs(splitArgs(raw)) do
                                args[#args+1] = evalExpr(a, P)
                            end
                            out[#out+1] = tostring(fn(args) or "")
                        else
                            warnOnce("fn:" .. fname, "unsupported %" .. fname .. "() — left blank")
                        end
                        i = close + 1
                    else out[#out+1] = c; i = i + 1 end
                elseif fname == "i" then
                    -- %i: the #LOOP counter
                    out[#out+1] = tostring(ZS.vars.i or ""); i = j
                else out[#out+1] = c; i = i + 1 end
            end
        else
            out[#out+1] = c; i = i + 1
        end
    end
    return table.concat(out)
end

-- Evaluate a zScript EXPRESSION (returns number/string/bool).
-- Grammar: or → and → cmp → add → mul → unary → primary
local Expr = {}
Expr.__index = Expr

function Expr.new(s, P)
    return setmetatable({ s = s, i = 1, P = P }, Expr)
end
function Expr:ws() self.i = self.s:find("%S", self.i) or (#self.s + 1) end
function Expr:peek(pat)
    self:ws()
    return self.s:match("^" .. pat, self.i)
end
function Expr:take(pat)
    local m = self:peek(pat)
    if m then self.i = self.i + #m end
    return m
end
function Expr:primary()
    self:ws()
    if self:take("%(") then
        local v = self:orExpr()
        self:take("%)")
        return v
    end
    if self:take("!") or self:take("[Nn][Oo][Tt]%f[%W]") then
        return not truthy(self:primary())
    end
    if self:take("%-") then return -ZS.num(self:primary()) end
    local num = self:take("%d+%.?%d*")
    if num then return tonumber(num) end
    local q = self:peek('["\']')
    if q then
        self.i = self.i + 1
        local close = self.s:find(q, self.i, true)
        local str = self.s:sub(self.i, (close or #self.s + 1) - 1)
        self.i = (close or #self.s) + 1
        return ZS.expand(str, self.P)
    end
    if self:peek("{") then
        local close = findClose(self.s, self.i, "{", "}")
        if close then
            local str = self.s:sub(self.i + 1, close - 1)
            self.i = close + 1
            return ZS.expand(str, self.P)
        end
    end
    if self:peek("@") then
        self.i = self.i + 1
        local name = (self:peek("[%a_][%w_%.]*") or ""):gsub("%.+$", "")
        self.i = self.i + #name
        local v = ZS.vars[name]
        return v ~= nil and v or ""
    end
    if self:peek("%%") then
        self.i = self.i + 1
        local d = self:take("%-?%d+")
        if d then
            local n = tonumber(d)
            if n and n < 0 then return tostring(self.P.rest or "") end
            return self.P[n] or ""
        end
        local fname = self:take("[%a_][%w_]*")
        if fname == "i" and not self:peek("%(") then return ZS.vars.i or "" end
        if fname and self:peek("%(") then
            local close = findClose(self.s, self.i, "(", ")")
            if close then
                local raw = self.s:sub(self.i + 1, close - 1)
                self.i = close + 1
                local fn = funcs[fname] or funcs[fname .. "_"]
                if fn then
                    local args = {}
                    for _, a in ipairs(splitArgs(raw)) do
                        args[#args+1] = evalExpr(a, self.P)
                    end
                    return fn(args)
                end
                warnOnce("fn:" .. tostring(fname), "unsupported %" .. tostring(fname) .. "() — 0")
                return 0
            end
        end
        return ""
    end
    -- bare word → its own string
    local w = self:take("[%w_%.]+")
    if w then return w end
    self.i = self.i + 1
    return ""
end
function Expr:mulExpr()
    local v = self:primary()
    while true do
        local op = self:take("[%*/]")
        if not op then return v end
        local r = self:primary()
        if op == "*" then v = ZS.num(v) * ZS.num(r) else
            local d = ZS.num(r); v = d ~= 0 and ZS.num(v) / d or 0
        end
    end
end
function Expr:addExpr()
    local v = self:mulExpr()
    while true do
        self:ws()
        -- don't eat the minus of a comparison like "!="
        local op = self:peek("[%+%-]")
        if not op then return v end
        self.i = self.i + 1
        local r = self:mulExpr()
        if op == "+" then v = ZS.num(v) + ZS.num(r) else v = ZS.num(v) - ZS.num(r) end
    end
end
function Expr:cmpExpr()
    local v = self:addExpr()
    self:ws()
    local op = self:take("==") or self:take("!=") or self:take("<>")
        or self:take(">=") or self:take("<=") or self:take("=~")
        or self:take("=") or self:take(">") or self:take("<")
    if not op then return v end
    local r = self:addExpr()
    local ln, rn = tonumber((tostring(v):gsub(",", ""))), tonumber((tostring(r):gsub(",", "")))
    if op == "=" or op == "==" then
        if ln and rn then return ln == rn end
        return tostring(v) == tostring(r)
    elseif op == "!=" or op == "<>" then
        if ln and rn then return ln ~= rn end
        return tostring(v) ~= tostring(r)
    elseif op == "=~" then
        return tostring(v):find(tostring(r)) ~= nil
    else
        local a, b = ln or 0, rn or 0
        if op == ">" then return a > b
        elseif op == "<" then return a < b
        elseif op == ">=" then return a >= b
        else return a <= b end
    end
end
function Expr:andExpr()
    local v = self:cmpExpr()
    while self:take("&&") or self:take("[Aa][Nn][Dd]%f[%W]") do
        local r = self:cmpExpr()
        v = truthy(v) and truthy(r)
    end
    return v
end
function Expr:orExpr()
    local v = self:andExpr()
    while self:take("||") or self:take("[Oo][Rr]%f[%W]") do
        local r = self:andExpr()
        v = truthy(v) or truthy(r)
    end
    return v
end

evalExpr = function(s, P)
    -- text the grammar can't read to its end ("good job") is plain text, expanded
    local ok, r = pcall(function()
        local e = Expr.new(tostring(s or ""), P or {})
        local v = e:orExpr()
        e:ws()
        assert(e.i > #e.s)
        return v
    end)
    if ok then return r end
    return ZS.expand(s, P)
end
ZS.eval = evalExpr

-- ── command parser ───────────────────────────────────────
-- Split a body into commands on ; and newlines (depth-0 only), then
-- each command into tokens (a {…} group is one token, braces dropped).

local function splitCommands(body)
    local cmds, cur, depth, i = {}, {}, 0, 1
    local s = tostring(body or "")
    while i <= #s do
        local c = s:sub(i, i)
        if c == "~" and i < #s then cur[#cur+1] = c .. s:sub(i + 1, i + 1); i = i + 2
        elseif c == "{" then depth = depth + 1; cur[#cur+1] = c; i = i + 1
        elseif c == "}" then depth = depth - 1; cur[#cur+1] = c; i = i + 1
        elseif (c == ";" or c == "\n" or c == "\r") and depth == 0 then
            local t = table.concat(cur):match("^%s*(.-)%s*$")
            if t ~= "" then cmds[#cmds+1] = t end
            cur = {}; i = i + 1
        else cur[#cur+1] = c; i = i + 1 end
    end
    local t = table.concat(cur):match("^%s*(.-)%s*$")
    if t ~= "" then cmds[#cmds+1] = t end
    return cmds
end

local function tokens(cmdline)
    local toks, i, s = {}, 1, cmdline
    while i <= #s do
        local c = s:sub(i, i)
        if c:match("%s") then i = i + 1
        elseif c == "{" then
            local close = findClose(s, i, "{", "}")
            if not close then toks[#toks+1] = { text = s:sub(i + 1), braced = true }; break end
            toks[#toks+1] = { text = s:sub(i + 1, close - 1), braced = true }
            i = close + 1
        elseif c == '"' then
            local close = s:find('"', i + 1, true)
            toks[#toks+1] = { text = s:sub(i + 1, (close or #s + 1) - 1), braced = true }
            i = (close or #s) + 1
        else
            local j = i
            local depth = 0
            while j <= #s do
                local d = s:sub(j, j)
                if d == "~" then j = j + 2
                elseif d == "(" then depth = depth + 1; j = j + 1
                elseif d == ")" then depth = depth - 1; j = j + 1
                elseif d:match("%s") and depth == 0 then break
                else j = j + 1 end
            end
            toks[#toks+1] = { text = s:sub(i, j - 1), braced = false }
            i = j
        end
    end
    return toks
end

-- ── command execution ────────────────────────────────────
local runCmds  -- fwd

local function doSend(text, P)
    local cmd = ZS.expand(text, P)
    -- Malformed CMUD bodies sometimes carry orphaned braces (an #IF
    -- wrapper deleted but its '}' left behind — seen in the wild).
    -- CMUD swallows those silently; sending "}" to the MUD earns a
    -- "Stop mumbling..." — drop them the same way.
    if cmd:match("^[%s{}]*$") then
        if cmd:match("[{}]") then
            warnOnce("straybrace", "stray { } in a script body — ignored (package bug)")
        end
        return
    end
    if type(send) == "function" then send(cmd) end
end

local commands = {}

commands["VAR"] = function(toks, P)
    local name = toks[2] and ZS.expand(toks[2].text, P) or nil
    if not name or name == "" then return end
    if toks[3] == nil then return end  -- 1-arg #VAR shows the var in CMUD
    -- {braced} value = a STRING (expanded) — "#var name {Brannoc of CK}".
    -- Bare token = an expression ("#var hp @maxhp", "#var n 2").
    if toks[3].braced then
        ZS.vars[name] = ZS.expand(toks[3].text, P)
    else
        ZS.vars[name] = evalExpr(toks[3].text, P)
    end
    ZS._markDirty()
end
commands["VARIABLE"] = commands["VAR"]

commands["ADD"] = function(toks, P)
    local name = toks[2] and ZS.expand(toks[2].text, P) or nil
    if not name then return end
    local delta = toks[3] and ZS.num(evalExpr(toks[3].text, P)) or 1
    ZS.vars[name] = ZS.num(ZS.vars[name]) + delta
    ZS._markDirty()
end

commands["MATH"] = function(toks, P)
    local name = toks[2] and ZS.expand(toks[2].text, P) or nil
    if not name then return end
    ZS.vars[name] = evalExpr(toks[3] and toks[3].text or "0", P)
    ZS._markDirty()
end

commands["IF"] = function(toks, P)
    local cond = toks[2] and toks[2].text or ""
    if truthy(evalExpr(cond, P)) then
        if toks[3] then runCmds(splitCommands(toks[3].text), P) end
    else
        if toks[4] then runCmds(splitCommands(toks[4].text), P) end
    end
end

commands["CASE"] = function(toks, P)
    -- CMUD semantics (validated against Brannoc's toggle aliases):
    -- index ≥ 1 wraps modulo the branch count; index ≤ 0 clamps to
    -- the FIRST branch.  "#CASE @autoheal {…ON…} {…OFF…}" cycles
    -- 0→ON(2)→OFF(1→0)→ON… — a random pick at 0 (earlier guess)
    -- left players unable to arm the toggle reliably.
    local count = #toks - 2
    if count < 1 then return end
    local n = math.floor(ZS.num(evalExpr(toks[2] and toks[2].text or "0", P)))
    local pick
    if n >= 1 then pick = ((n - 1) % count) + 1
    else pick = 1 end
    local branch = toks[2 + pick]
    if branch then runCmds(splitCommands(branch.text), P) end
end

commands["LOOP"] = function(toks, P)
    local range = toks[2] and toks[2].text or "1"
    local body = toks[3] and toks[3].text or ""
    local a, b = range:match("^(%-?%d+)%s*,%s*(%-?%d+)$")
    local from, to_ = 1, 0
    if a then from, to_ = tonumber(a), tonumber(b)
    else to_ = math.floor(ZS.num(evalExpr(range, P))) end
    local count = 0
    for i = from, to_ do
        count = count + 1
        if count > 1000 then warnOnce("loopcap", "#LOOP capped at 1000 iterations"); break end
        ZS.vars["i"] = i
        runCmds(splitCommands(body), P)
    end
end
commands["LOO"] = commands["LOOP"]

commands["WHILE"] = function(toks, P)
    local cond = toks[2] and toks[2].text or "0"
    local body = toks[3] and toks[3].text or ""
    local count = 0
    while truthy(evalExpr(cond, P)) do
        count = count + 1
        if count > 1000 then warnOnce("whilecap", "#WHILE capped at 1000 iterations"); break end
        runCmds(splitCommands(body), P)
    end
end

commands["SHOW"] = function(toks, P)
    local parts = {}
    for k = 2, #toks do parts[#parts+1] = ZS.expand(toks[k].text, P) end
    if mud and mud.note then mud.note(table.concat(parts, " ")) end
end
commands["ECHO"]  = commands["SHOW"]
commands["SAY"]   = commands["SHOW"]
commands["PRINT"] = commands["SHOW"]

commands["WIN"] = function(toks, P)
    local win = toks[2] and ZS.expand(toks[2].text, P) or "win"
    local parts = {}
    for k = 3, #toks do parts[#parts+1] = ZS.expand(toks[k].text, P) end
    if mud and mud.note then mud.note("[" .. win .. "] " .. table.concat(parts, " ")) end
end
commands["WINDOW"] = commands["WIN"]
commands["EXECWIN"] = function() warnOnce("execwin", "#EXECWIN unsupported — skipped") end

commands["CAPTURE"] = function(toks, P)
    local win = toks[2] and ZS.expand(toks[2].text, P) or "capture"
    local line = P.line or P[1] or ""
    if mud and mud.note then mud.note("[" .. win .. "] " .. tostring(line)) end
end

commands["GAG"] = function()
    if type(gagLine) == "function" then gagLine() end
end

commands["SEND"] = function(toks, P)
    local parts = {}
    for k = 2, #toks do parts[#parts+1] = ZS.expand(toks[k].text, P) end
    local cmd = table.concat(parts, " ")
    if cmd ~= "" and type(send) == "function" then send(cmd) end
end

commands["CR"] = function() if type(send) == "function" then send("") end end

commands["T+"] = function(toks, P)
    local name = toks[2] and ZS.expand(toks[2].text, P)
    if name then ZS.classes[name] = true; ZS._markDirty() end
end
commands["T-"] = function(toks, P)
    local name = toks[2] and ZS.expand(toks[2].text, P)
    if name then ZS.classes[name] = false; ZS._markDirty() end
end

commands["WAIT"] = "WAIT"  -- sentinel; handled in runCmds

local noops = { "BEEP", "CLR", "SLOW", "STEP", "PAUSE", "TS", "TZ", "NOOP", "NOP", "C+", "C-" }
for _, k in ipairs(noops) do
    commands[k] = function() warnOnce("noop:" .. k, "#" .. k .. " is a no-op in BraviTix") end
end

runCmds = function(cmds, P, startAt)
    for idx = (startAt or 1), #cmds do
        local line = cmds[idx]
        if line:sub(1, 1) == "#" then
            local toks = tokens(line)
            local kw = toks[1].text:sub(2):upper()
            -- numeric repeat: "#3 north"
            local rep = kw:match("^%d+$")
            if rep then
                local rest = line:match("^#%d+%s+(.*)$") or ""
                for _ = 1, math.min(tonumber(rep) or 0, 100) do
                    runCmds(splitCommands(rest), P)
                end
            else
                local handler = commands[kw]
                -- zMUD allows abbreviations: #VA, #SH … resolve by prefix
                if not handler then
                    local match = nil
                    local ambiguous = false
                    for name, fn in pairs(commands) do
                        if type(name) == "string" and #kw >= 2 and name:sub(1, #kw) == kw then
                            if match ~= nil and match ~= fn then ambiguous = true end
                            match = fn
                        end
                    end
                    handler = (not ambiguous) and match or nil
                end
                if handler == "WAIT" or kw == "WAIT" or kw == "WA" then
                    local ms = ZS.num(evalExpr(toks[2] and toks[2].text or "0", P))
                    local remaining = {}
                    for k = idx + 1, #cmds do remaining[#remaining+1] = cmds[k] end
                    if #remaining > 0 and type(tempTimer) == "function" then
                        tempTimer(ms / 1000, function() runCmds(remaining, P) end)
                    end
                    return
                elseif type(handler) == "function" then
                    handler(toks, P)
                else
                    warnOnce("cmd:" .. kw, "#" .. kw .. " unsupported — skipped")
                end
            end
        else
            doSend(line, P)
        end
    end
end

-- ── persistence ──────────────────────────────────────────
-- ZS.vars + ZS.classes survive restarts (CMUD persisted both).
-- Serialized as a Lua table literal and handed to the host via
-- mud._zsPersist (lands in the per-character prefs store → also
-- rides Profile Sync).  Restored by _zsRestore() at shim install,
-- BEFORE bundles load — bundles nil-guard their seeds so restored
-- values win.
function ZS._serialize()
    local function esc(v)
        local t = type(v)
        if t == "number" or t == "boolean" then return tostring(v) end
        return string.format("%q", tostring(v))
    end
    local out = { "{vars={" }
    for k, v in pairs(ZS.vars) do
        out[#out+1] = "[" .. string.format("%q", tostring(k)) .. "]=" .. esc(v) .. ","
    end
    out[#out+1] = "},classes={"
    for k, v in pairs(ZS.classes) do
        out[#out+1] = "[" .. string.format("%q", tostring(k)) .. "]=" .. tostring(v == true) .. ","
    end
    out[#out+1] = "}}"
    return table.concat(out)
end

function ZS._flush()
    if type(mud) == "table" and type(mud._zsPersist) == "function" then
        pcall(mud._zsPersist, ZS._serialize())
    end
end

-- Debounced: lots of #VARs fire per combat round; one write per ~2s.
function ZS._markDirty()
    if ZS._flushPending then return end
    if type(tempTimer) == "function" then
        ZS._flushPending = true
        tempTimer(2, function()
            ZS._flushPending = false
            ZS._flush()
        end)
    else
        ZS._flush()
    end
end

function _zsRestore(serialized)
    local loader = load or loadstring
    if type(loader) ~= "function" then return end
    -- text-only chunk with an empty environment: the data is a plain table literal
    local ok, f = pcall(loader, "return " .. tostring(serialized or ""), "=zsrestore", "t", {})
    if not ok or type(f) ~= "function" then return end
    local ok2, t = pcall(f)
    if not ok2 or type(t) ~= "table" then return end
    for k, v in pairs(t.vars or {}) do ZS.vars[k] = v end
    for k, v in pairs(t.classes or {}) do ZS.classes[k] = (v == true) end
end

-- ── speedwalk paths (CMUD kind-4 settings) ───────────────
-- "4ne4se2w;flex" → ne×4 se×4 w×2 then "flex" as a command.
function ZS.walk(s)
    for seg in tostring(s or ""):gmatch("[^;]+") do
        seg = seg:match("^%s*(.-)%s*$")
        if seg:match("^[%dnsewud]+$") then
            local i = 1
            while i <= #seg do
                local digits = seg:match("^%d+", i) or ""
                i = i + #digits
                local two = seg:sub(i, i + 1)
                local dir
                if two == "ne" or two == "nw" or two == "se" or two == "sw" then
                    dir = two; i = i + 2
                else
                    dir = seg:sub(i, i); i = i + 1
                end
                if dir == "" then break end
                local n = tonumber(digits) or 1
                for _ = 1, math.min(n, 50) do
                    if type(send) == "function" then send(dir) end
                end
            end
        elseif seg ~= "" then
            if type(send) == "function" then send(seg) end
        end
    end
end

-- ── public entry ─────────────────────────────────────────
-- body: raw zScript.  P: params table — [1..n] captures/args,
-- P.line = triggering line, P.rest = full alias argument string.
function ZS.run(body, P)
    local cmds = ZS._cache[body]
    if not cmds then
        cmds = splitCommands(body)
        ZS._cache[body] = cmds
    end
    local ok, err = pcall(runCmds, cmds, P or {})
    if not ok and mud and mud.note then
        mud.note("[ZS-ERR] " .. tostring(err))
    end
end

"""
}
