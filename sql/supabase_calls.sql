-- Call signalling tables: call_sessions (one row per call) and call_signals (offer, answer, ICE
-- candidates, end, ...). Run it in the Supabase SQL editor after /download/supabase-schema.sql.
-- It can be run again: existing tables are kept, policies are replaced.
--
-- mode ('audio', 'video'), status ('ringing', 'connecting', 'active', 'rejected', 'busy',
-- 'missed', 'ended') and signal type ('offer', 'answer', 'ice', 'end', 'busy', 'reject',
-- 'missed') are stored lower-case.

create table if not exists public.call_sessions (
    id uuid primary key default gen_random_uuid(),
    chat_id uuid not null references public.chats (id) on delete cascade,
    caller_id uuid not null references public.profiles (id) on delete cascade,
    callee_id uuid not null references public.profiles (id) on delete cascade,
    mode text not null check (mode in ('audio', 'video')),
    status text not null default 'ringing',
    accepted_by uuid references public.profiles (id) on delete set null,
    started_at timestamptz,
    ended_at timestamptz,
    missed_at timestamptz,
    created_at timestamptz not null default now(),
    updated_at timestamptz not null default now()
);

create index if not exists call_sessions_callee_id_created_at_idx on public.call_sessions (callee_id, created_at desc);

create table if not exists public.call_signals (
    id uuid primary key default gen_random_uuid(),
    call_id uuid not null references public.call_sessions (id) on delete cascade,
    chat_id uuid not null references public.chats (id) on delete cascade,
    sender_id uuid not null references public.profiles (id) on delete cascade,
    type text not null,
    payload jsonb not null default '{}'::jsonb,
    created_at timestamptz not null default now()
);

create index if not exists call_signals_call_id_created_at_idx on public.call_signals (call_id, created_at);

alter table public.call_sessions enable row level security;
alter table public.call_signals enable row level security;

-- Calls: seen and updated by their caller and callee; started by the signed-in user as caller.
drop policy if exists "call_sessions_select_party" on public.call_sessions;
create policy "call_sessions_select_party" on public.call_sessions
    for select to authenticated using (auth.uid() in (caller_id, callee_id));
drop policy if exists "call_sessions_insert_caller" on public.call_sessions;
create policy "call_sessions_insert_caller" on public.call_sessions
    for insert to authenticated with check (caller_id = auth.uid());
drop policy if exists "call_sessions_update_party" on public.call_sessions;
create policy "call_sessions_update_party" on public.call_sessions
    for update to authenticated using (auth.uid() in (caller_id, callee_id))
    with check (auth.uid() in (caller_id, callee_id));

-- Signals: read and sent by the two parties of the call, each as themselves.
drop policy if exists "call_signals_select_party" on public.call_signals;
create policy "call_signals_select_party" on public.call_signals
    for select to authenticated using (
        exists (
            select 1 from public.call_sessions s
            where s.id = call_signals.call_id and auth.uid() in (s.caller_id, s.callee_id)
        )
    );
drop policy if exists "call_signals_insert_party" on public.call_signals;
create policy "call_signals_insert_party" on public.call_signals
    for insert to authenticated with check (
        sender_id = auth.uid()
        and exists (
            select 1 from public.call_sessions s
            where s.id = call_signals.call_id and auth.uid() in (s.caller_id, s.callee_id)
        )
    );
